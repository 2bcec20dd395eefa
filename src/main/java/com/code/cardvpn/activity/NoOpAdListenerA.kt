package com.code.cardvpn.activity

import callback.AccessTokenCallback

/**
 * Callback with no behaviour, attached in place of the activity for event type 3.
 */
class NoOpAdListenerA : AccessTokenCallback {
    override fun onFailure(page: Int) {}
    override fun onSuccess(type: Int, state: Int) {}
}
