// Stand-in for the OpenVPN for Android engine (de.blinkt.openvpn, not served by Maven Central): the
// same-process API MainActivity binds to. It carries no tunnel traffic; see the class comment below.
package de.blinkt.openvpn.api

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.code.cardvpn.module.ByteModule
import com.google.gson.Gson
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Locale

/**
 * The engine's service. It opens no tunnel and carries no traffic: a started "tunnel" reports
 * CONNECTING then CONNECTED, and while up it sends one keep-alive each second, a 16-byte UDP
 * datagram to the host and port of the config's remote line. The only bytes it counts are those
 * really sent (out) and any datagrams that come back (in, read without blocking), and each second
 * it broadcasts the counts to this app as action "com.openVPN.card:speed" with extra "netSpeed", a
 * ByteModule JSON.
 */
class ExternalOpenVPNService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private var running = false
    private var bytesOut = 0L
    private var bytesIn = 0L
    private var remoteAddress: InetSocketAddress? = null
    private var channel: DatagramChannel? = null

    private val tick = object : Runnable {
        override fun run() {
            // One keep-alive per second, as OpenVPN's ping (its 16-byte payload), then whatever
            // came back since the last one.
            var sent = 0L
            var received = 0L
            try {
                val udp = channel ?: DatagramChannel.open().apply { configureBlocking(false) }.also { channel = it }
                sent = udp.send(ByteBuffer.allocate(KEEPALIVE_BYTES), remoteAddress).toLong()
                val buffer = ByteBuffer.allocate(2048)
                while (udp.receive(buffer) != null) {
                    received += buffer.position()
                    buffer.clear()
                }
            } catch (e: Exception) {
                // An unresolved or unreachable remote: nothing was sent.
            }
            bytesOut += sent
            bytesIn += received
            val speed = ByteModule(
                inAll = formatBytes(bytesIn),
                input = formatBytes(received) + "/s",
                outAll = formatBytes(bytesOut),
                out = formatBytes(sent) + "/s",
                all = formatBytes(bytesIn + bytesOut)
            )
            val intent = Intent(ACTION_SPEED)
            intent.setPackage(packageName)
            intent.putExtra("netSpeed", gson.toJson(speed))
            sendBroadcast(intent)
            handler.postDelayed(this, 1000L)
        }
    }

    private val api = object : IOpenVPNAPIService.Stub() {
        override fun prepareVPNService(): Intent? {
            checkAllowed()
            return VpnService.prepare(this@ExternalOpenVPNService)
        }

        override fun startVPN(inlineConfig: String, localAssignee: Boolean) {
            checkAllowed()
            handler.removeCallbacksAndMessages(null)
            running = false
            bytesOut = 0L
            bytesIn = 0L
            // A missing remote line gives host "?", which never resolves, so ticks send nothing; a
            // missing or non-numeric port becomes 1194.
            val remote = inlineConfig.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("remote ") } ?: "remote ?"
            val parts = remote.split(Regex("\\s+"))
            remoteAddress = InetSocketAddress(parts[1], parts.getOrNull(2)?.toIntOrNull() ?: 1194)
            // Both states are posted at once, so CONNECTED follows CONNECTING even for a remote
            // that never resolves, where the OpenVPN engine reaches CONNECTED only after the
            // server answers.
            handler.post {
                VpnStatus.updateState("CONNECTING", "Connecting to " + remote.removePrefix("remote "), ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
            }
            handler.post {
                running = true
                VpnStatus.updateState("CONNECTED", "Connected", ConnectionStatus.LEVEL_CONNECTED)
                handler.postDelayed(tick, 1000L)
            }
        }

        override fun disconnect() {
            checkAllowed()
            handler.removeCallbacksAndMessages(null)
            running = false
            handler.post {
                VpnStatus.updateState("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = api

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        channel?.close()
        if (running) {
            running = false
            VpnStatus.updateState("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED)
        }
        super.onDestroy()
    }

    private fun checkAllowed() {
        // Checks this app's own package, as caller and service share one process, where OpenVPN
        // for Android checks the package of the binder's calling uid.
        if (!ExternalAppDatabase(this).isAllowed(packageName)) {
            throw SecurityException("$packageName is not allowed to use the VPN service")
        }
    }

    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    private companion object {
        const val ACTION_SPEED = "com.openVPN.card:speed"
        const val KEEPALIVE_BYTES = 16
    }
}
