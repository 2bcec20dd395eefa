package com.code.cardvpn

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.code.cardvpn.activity.LocalActivity
import com.code.cardvpn.activity.MeasureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.PrefsStore
import java.net.ServerSocket

/** LocalActivity's geo fields from the stub server, and MeasureActivity's ping and reachability. */
@RunWith(RobolectricTestRunner::class)
class LocalMeasureTest : ApiTest() {
    @After
    fun tearDown() {
        System.clearProperty("cardvpn.reach.facebook")
        System.clearProperty("cardvpn.reach.google")
    }

    private fun saveNode(ip: String) =
        PrefsStore.putString("def_node", """{"enReadyDefinition":"DE","evidenceId":1002,"nodeIp":"$ip","nodeTitle":{"en":"Germany"}}""")

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSavedNodesGeoFieldsAndMapAndClosesOnTheBroadcast() {
        saveNode("127.0.0.3")
        // Built with no token, so the first geo request must be renewed before the fields fill.
        val activity = Robolectric.buildActivity(LocalActivity::class.java).setup().get()
        // No token yet: renewed with code 6 and the geo request sent again.
        waitFor { activity.text(R.id.local_lat) == "50.11" }
        assertEquals(listOf("8.68", "Frankfurt", "Hesse", "DE", "Germany"),
            listOf(R.id.local_lng, R.id.local_city, R.id.local_region, R.id.local_country, R.id.local_node_name).map { activity.text(it) })
        assertEquals("https://www.google.com/maps/@50.11,8.68,12z?hl=en",
            shadowOf(activity.findViewById<WebView>(R.id.local_web)).lastLoadedUrl)
        // The close broadcast with closeNodeLocal set finishes the screen.
        activity.sendBroadcast(Intent("com.openVPN.card:close").putExtra("closeNodeLocal", true))
        waitFor { activity.isFinishing }
    }

    @Test
    fun anAddressTheServerDoesNotKnowShowsTheErrorToast() {
        saveNode("127.0.0.99")
        val activity = Robolectric.buildActivity(LocalActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Unknow Error please try again" }
        // The server log shows the getConfiguration call answered with code 40004.
        assertTrue(api.log("requests").any { it.contains("/getConfiguration 200 40004") })
        // A failed lookup loads no map.
        assertEquals(null, shadowOf(activity.findViewById<WebView>(R.id.local_web)).lastLoadedUrl)
    }

    @Test
    fun measuresLoopbackAndTellsWhichServiceAnswers() {
        // Binding and closing a socket yields a port nothing listens on, so the google check must
        // fail.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("cardvpn.reach.facebook", "http://127.0.0.1:${api.port()}/")
        System.setProperty("cardvpn.reach.google", "http://127.0.0.1:$closed/")
        val intent = Intent(RuntimeEnvironment.getApplication(), MeasureActivity::class.java).putExtra("ip", "127.0.0.1")
        val activity = Robolectric.buildActivity(MeasureActivity::class.java, intent).setup().get()
        // 20 s leaves time for the ping and both reach checks to finish.
        waitFor(20000) {
            activity.text(R.id.measureLatency).endsWith("ms") && activity.text(R.id.measureGoogle) == "failure"
        }
        // Pings to loopback lose nothing.
        assertEquals("0%", activity.text(R.id.measurePacket))
        assertTrue(activity.text(R.id.measureLatency).matches(Regex("\\d+ms")))
        assertEquals("success", activity.text(R.id.measureFacebook))
        assertEquals("127.0.0.1", activity.text(R.id.measureName))
    }
}
