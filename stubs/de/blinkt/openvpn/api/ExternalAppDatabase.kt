// Stand-in for the OpenVPN for Android engine (de.blinkt.openvpn, not served by Maven Central): the
// same-process API MainActivity binds to. It carries no traffic; see ExternalOpenVPNService.
package de.blinkt.openvpn.api

import android.content.Context

/**
 * The apps allowed to drive the VPN through IOpenVPNAPIService, kept in the SharedPreferences
 * file "openvpn_external_apps".
 */
class ExternalAppDatabase(context: Context) {
    private val prefs = context.getSharedPreferences("openvpn_external_apps", Context.MODE_PRIVATE)

    fun addApp(packageName: String) {
        val allowed = HashSet(prefs.getStringSet(KEY, emptySet())!!)
        allowed.add(packageName)
        prefs.edit().putStringSet(KEY, allowed).apply()
    }

    internal fun isAllowed(packageName: String): Boolean =
        prefs.getStringSet(KEY, emptySet())!!.contains(packageName)

    private companion object {
        const val KEY = "allowed_apps"
    }
}
