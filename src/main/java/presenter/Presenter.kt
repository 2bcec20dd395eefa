/*
 * Contract for a presenter: attach and detach set the view, and the load calls report through
 * nullable callbacks. requestAccessToken defaults code and retryCode to -1, which implementations
 * inherit.
 */
package presenter

import callback.AccessTokenCallback
import callback.AdCloseCallback
import callback.AdListCallback

interface Presenter<V> {
    fun attach(view: V)
    fun detach()
    fun loadProductConfig(force: Boolean, closeCallback: AdCloseCallback?,
                          tokenCallback: AccessTokenCallback?)

    fun loadAds(force: Boolean, adListCallback: AdListCallback?, tokenCallback: AccessTokenCallback?)
    fun requestAccessToken(force: Boolean, callback: AccessTokenCallback? = null, code: Int? = -1,
                           retryCode: Int? = -1)
}
