/*
 * Sends one HEAD request to the address for a target. Returns GRANTED if any HTTP status comes
 * back, DENIED if opening, connecting or reading throws.
 */
package permission

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tells whether a service answers from this network. The address tried for each target is the
 * setting cardvpn.reach.TARGET, by default the service's own site.
 */
object PermissionChecker {
    const val GRANTED = 0
    const val DENIED = -1
    const val FACEBOOK = "facebook"
    const val GOOGLE = "google"

    /** Blocks for up to a few seconds: call it off the main thread. */
    fun check(context: Context, target: String): Int = try {
        // For GOOGLE the key read is cardvpn.reach.google.
        val address = System.getProperty("cardvpn.reach.$target", "https://www.$target.com/")
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.requestMethod = "HEAD"
        // Reading responseCode sends the request and waits for the status line; any status, even
        // 500, counts as an answer.
        connection.responseCode
        connection.disconnect()
        GRANTED
    } catch (e: Exception) {
        DENIED
    }
}
