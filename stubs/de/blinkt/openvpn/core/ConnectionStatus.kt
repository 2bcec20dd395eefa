// Stand-in for the OpenVPN for Android engine (de.blinkt.openvpn, not served by Maven Central): the
// engine state MainActivity listens to. It carries no traffic; see api.ExternalOpenVPNService.
package de.blinkt.openvpn.core

/**
 * The level that comes with each state the engine reports.
 */
enum class ConnectionStatus {
    /**
     * OpenVPN for Android has more levels than these three.
     */
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
