package com.code.cardvpn.activity

import callback.AccessTokenCallback

/**
 * Callback with no behaviour, attached by the default branch of SplashActivity.onSuccess.
 */
class NoOpAdListenerB : AccessTokenCallback {
    override fun onFailure(code: Int) {}
    override fun onSuccess(code: Int, retryCode: Int) {}
}
