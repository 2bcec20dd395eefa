package com.code.cardvpn.activity

import callback.AccessTokenCallback

/**
 * Callback with no behaviour, attached by the default branch of onAdEvent.
 */
class NoOpAdListenerB : AccessTokenCallback {
    override fun onPageChanged(page: Int) {}
    override fun onAdEvent(type: Int, state: Int) {}
}
