/*
 * View contract that receives loaded configuration and also extends AdLoaderContract.
 */
package app.region

import com.code.cardvpn.module.LocalModule
import presenter.AdLoaderContract

interface ConfigurationView : AdLoaderContract {
    fun onConfigurationLoaded(module: LocalModule)
}
