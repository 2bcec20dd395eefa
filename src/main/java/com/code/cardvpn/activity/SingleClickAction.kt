package com.code.cardvpn.activity

/**
 * Function object that runs handleAction(1) on the given MainActivity when invoked.
 */
class SingleClickAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.handleAction(1)
    }
}
