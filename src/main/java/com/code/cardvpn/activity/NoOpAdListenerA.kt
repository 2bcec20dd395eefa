package com.code.cardvpn.activity

import callback.AccessTokenCallback

/**
 * Callback with no behaviour, passed as the node-list listener when code 3 (nodes) is retried.
 */
class NoOpAdListenerA : AccessTokenCallback {
    override fun onFailure(code: Int) {}
    override fun onSuccess(code: Int, retryCode: Int) {}
}
