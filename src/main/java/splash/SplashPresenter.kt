/*
 * Adds to Presenter a node-list load and a GA id report; each takes a token callback for renewals.
 */
package splash

import callback.AccessTokenCallback
import presenter.Presenter

interface SplashPresenter : Presenter<Any> {
    /** Loads the node list; listener hears when it is stored. */
    fun attachListener(listener: AccessTokenCallback, tokenCallback: AccessTokenCallback)

    fun logGaId(gaId: String, tokenCallback: AccessTokenCallback)
}
