/*
 * Device helpers built on CardApp.instance. The latency probes run the system ping command and
 * parse its text output with regular expressions.
 */
package util

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Patterns
import android.widget.Toast
import com.code.cardvpn.CardApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object DeviceInfo {
    /**
     * Matches time=12.3 ms or time<1ms; group 1 holds the number, here 12.3.
     */
    private val pingTime = Regex("time[=<]([0-9.]+) ?ms")
    // "+N errors, " may stand before the figure; "+N duplicates, " stays for MeasureActivity.
    private val pingLoss = Regex("received, (?:\\+\\d+ errors, )?(.*)% packet loss")
    /**
     * In a summary such as = 10.1/12.6/15.0/2.0 ms, group 1 is the second figure, the average
     * 12.6.
     */
    private val pingAverage = Regex("= [0-9.]+/([0-9.]+)/")

    /** The day as yyyy-MM-dd; the daily ad quotas are kept under it. */
    val today: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** ANDROID_ID, or a random id kept in the store where the system gives none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        val id = Settings.Secure.getString(CardApp.instance.contentResolver, Settings.Secure.ANDROID_ID)
        if (!id.isNullOrEmpty()) return id
        // Stored on first use, so later calls return the same random id until the store is
        // cleared.
        return PrefsStore.getString("device_id") ?: UUID.randomUUID().toString().also { PrefsStore.putString("device_id", it) }
    }

    /** The advertising id needs Google Play services, which this build does not have: the device id stands in. */
    fun gaId(): String = getDeviceId()

    fun showToast(msg: String) {
        Toast.makeText(CardApp.instance, msg, Toast.LENGTH_SHORT).show()
    }

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** One system ping; the round trip in whole ms, such as "12ms", or "1000ms" when none answers. */
    fun pingDelay(ip: String): String {
        // No output, no match or an unparsable number all give 1000ms; 12.6 rounds to 13ms.
        val time = pingTime.find(ping(ip, 1))?.groupValues?.get(1)?.toDoubleOrNull() ?: return "1000ms"
        return "${Math.round(time)}ms"
    }

    /** Four system pings: [the packet loss text before "%", the average latency], or null when ping fails. */
    fun measure(ip: String): Array<String?>? {
        val out = ping(ip, 4)
        // Without a loss line the whole result is null; a missing average only leaves the second
        // element null.
        val loss = pingLoss.find(out)?.groupValues?.get(1) ?: return null
        val average = pingAverage.find(out)?.groupValues?.get(1)?.toDoubleOrNull()
        return arrayOf(loss, average?.let { "${Math.round(it)}ms" })
    }

    private fun ping(ip: String, count: Int): String = try {
        // -c sets the packet count and -W waits one second per reply. stderr is merged, so error
        // text lands in the parsed output.
        val process = ProcessBuilder("ping", "-c", count.toString(), "-W", "1", ip).redirectErrorStream(true).start()
        // Output is read to its end before waitFor, so the process cannot stall on a full pipe.
        process.inputStream.bufferedReader().use { it.readText() }.also { process.waitFor() }
    } catch (e: Exception) {
        AppLogger.log("ping $ip failed: $e")
        ""
    }
}
