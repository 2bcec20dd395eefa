// Stand-in for the OpenVPN for Android engine (de.blinkt.openvpn, not served by Maven Central): the
// engine state MainActivity listens to. It carries no traffic; see api.ExternalOpenVPNService.
package de.blinkt.openvpn.core

import android.content.Intent

/**
 * The engine's current state and the listeners that hear it change. All calls are made on the
 * main thread.
 */
object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)

        /** Names the profile that is up; the stand-in keeps no profiles, so it never calls this. */
        fun setConnectedVPN(uuid: String?)
    }

    private val listeners = ArrayList<StateListener>()
    private var state = "NOPROCESS"
    private var logmessage = "No process running."
    private var level = ConnectionStatus.LEVEL_NOTCONNECTED

    /**
     * The listener hears the current state at once, then every change.
     */
    @JvmStatic
    fun addStateListener(listener: StateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            // localizedResId is always 0 and intent null here, where the engine passes the state's
            // string resource.
            listener.updateState(state, logmessage, 0, level, null)
        }
    }

    @JvmStatic
    fun removeStateListener(listener: StateListener) {
        listeners.remove(listener)
    }

    internal fun updateState(state: String, logmessage: String, level: ConnectionStatus) {
        this.state = state
        this.logmessage = logmessage
        this.level = level
        for (listener in ArrayList(listeners)) {
            listener.updateState(state, logmessage, 0, level, null)
        }
    }
}
