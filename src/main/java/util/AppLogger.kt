/*
 * Debug-logs under one fixed tag, writing the text null for a null message.
 */
package util

import android.util.Log

object AppLogger {
    private const val TAG = "CardVPN"

    @JvmStatic
    fun log(msg: String?) {
        Log.d(TAG, msg ?: "null")
    }
}
