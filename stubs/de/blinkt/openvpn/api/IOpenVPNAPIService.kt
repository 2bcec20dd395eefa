// Stand-in for the OpenVPN for Android engine (de.blinkt.openvpn, not served by Maven Central): the
// same-process API MainActivity binds to. It carries no traffic; see ExternalOpenVPNService.
package de.blinkt.openvpn.api

import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * What an allowed app may ask of the engine. Each call throws SecurityException when the app was
 * not allowed through ExternalAppDatabase.
 */
interface IOpenVPNAPIService {
    /**
     * The intent the user must confirm before a VPN may start (android.net.VpnService.prepare),
     * or null when none is needed.
     */
    fun prepareVPNService(): Intent?

    /**
     * Starts a tunnel from an inline OpenVPN config; states follow through VpnStatus. localAssignee
     * is the app's own flag for the connection (DataInfo.localAssignee == 1); the stand-in has no
     * routing to apply it to.
     */
    fun startVPN(inlineConfig: String, localAssignee: Boolean)

    /**
     * Stops the tunnel; VpnStatus reports NOPROCESS.
     */
    fun disconnect()

    /**
     * The binder ExternalOpenVPNService hands out; the app and the service share one process, so
     * the binder is the API itself.
     */
    abstract class Stub : Binder(), IOpenVPNAPIService {
        companion object {
            /**
             * A binder from another process is not this interface, so the cast gives null, where
             * an AIDL stub would wrap it in a proxy.
             */
            @JvmStatic
            fun asInterface(binder: IBinder?): IOpenVPNAPIService? = binder as? IOpenVPNAPIService
        }
    }
}
