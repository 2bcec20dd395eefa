package com.code.cardvpn.activity

/**
 * Function object that runs onFailure(1) (action 1: rerun retryData) on the given MainActivity when invoked.
 */
class SingleClickAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.onFailure(1)
    }
}
