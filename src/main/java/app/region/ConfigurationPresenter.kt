/*
 * Presenter contract for ConfigurationView that requests configuration for an address.
 */
package app.region

import callback.AccessTokenCallback
import presenter.Presenter

interface ConfigurationPresenter : Presenter<ConfigurationView> {
    fun requestConfiguration(address: String, callback: AccessTokenCallback)
}
