/*
 * Drives MainActivity through real connect and disconnect cycles under Robolectric. The stub API
 * server reads a per-test temp copy of stubs/stubapi/data, and MainFlow binds the OpenVPN service.
 * Each test builds MainActivity from splash-loaded data with startMain and clicks connect. connect
 * then checks the NodeSSActivity intent the app starts, the report screen and MainActivity's
 * connected views. Loopback UDP and TCP sockets act as the remote node and as an API that never
 * answers, so byte counters and report retries are checked against real traffic. setUp resets the
 * static AppState and VpnStatus before binding, and tearDown stops the server before deleting its
 * data copy.
 */
package com.code.cardvpn

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.code.cardvpn.activity.MainActivity
import com.code.cardvpn.activity.MeasureActivity
import com.code.cardvpn.activity.NodeCFActivity
import com.code.cardvpn.activity.NodeSSActivity
import com.code.cardvpn.activity.SplashActivity
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.google.gson.Gson
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import presenter.NodePresenterImpl
import stubapi.ApiServer
import util.PrefsStore
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Connect, disconnect and a refused node through the OpenVPN stand-in, on the stub API server. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * A per-test copy that tests may edit, as the refused-node test does with nodes.json, without
     * touching the shared stub data.
     */
    private lateinit var data: File
    /**
     * Started in setUp and stopped in tearDown; its log("report") lines are searched for the
     * returnStatus the app reported.
     */
    private lateinit var api: ApiServer

    @Before
    fun setUp() {
        // AppState and VpnStatus are static and outlive each test, so both are cleared before
        // anything is built.
        resetAppState()
        MainFlow.resetVpnStatus()
        // A null prepare result means VpnService.prepare reports no consent dialog is needed, so a
        // connect click goes straight on.
        ShadowVpnService.setPrepareResult(null)
        // The server reads a copy of its data, so a test may change a node's answer.
        data = Files.createTempDirectory("stubapi").toFile()
        File("stubs/stubapi/data").copyRecursively(data, overwrite = true)
        // Set before startApi so the server started next uses the copy; tearDown clears it again.
        System.setProperty("stubapi.data", data.path)
        api = startApi()
        // Bound after the reset so MainActivity's bindService gets the ExternalOpenVPNService
        // binder on a clean VpnStatus.
        MainFlow.bindVpnStandIn()
    }

    @After
    fun tearDown() {
        // The server is stopped before its data directory is deleted.
        api.stop()
        System.clearProperty("stubapi.data")
        data.deleteRecursively()
    }

    /** MainActivity on loaded data, once the engine's first NOPROCESS has arrived. */
    private fun startMain(defNodeCountry: String? = null): MainActivity {
        val intent = MainFlow.mainIntentFromSplash()
        // A country code makes that node the saved def_node before MainActivity is created; for
        // example, "SG" sends the refused-node test to that node instead of the default one.
        if (defNodeCountry != null) {
            val node = AppState.instance.informations!!.first { it.enReadyDefinition == defNodeCountry }
            PrefsStore.putString("def_node", Gson().toJson(node))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // statusCode is -1 until then; the tests below read 2 as connected and 1 as disconnected.
        waitFor { AppState.instance.statusCode != -1 }
        return main
    }

    private fun view(main: MainActivity, id: Int) = main.findViewById<TextView>(id)

    /** Waits for NodeSSActivity to be started and returns its intent. */
    private fun nodeSs(): Intent {
        var ss: Intent? = null
        // started discards every non-matching intent it passes, so each poll also drops other
        // activities started in between.
        waitFor { ss = MainFlow.started(NodeSSActivity::class.java); ss != null }
        return ss!!
    }

    /**
     * Checks one connect end to end: the NodeSSActivity intent carries the node's address and udp,
     * the report shows its start panel, and MainActivity shows the success panel with a measured
     * out-speed. Returns the report so callers can use its buttons.
     */
    private fun connect(main: MainActivity, ip: String, port: String): NodeSSActivity {
        val ss = nodeSs()
        assertEquals(2, AppState.instance.statusCode)
        assertEquals(ip, ss.getStringExtra("ip"))
        assertEquals(port, ss.getStringExtra("port"))
        assertEquals("udp", ss.getStringExtra("protocol"))
        val report = Robolectric.buildActivity(NodeSSActivity::class.java, ss).setup().get()
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.nodeStart).visibility)
        assertEquals(ip, report.findViewById<TextView>(R.id.nodeStartIp).text.toString())
        waitFor { main.findViewById<View>(R.id.main_success).visibility == View.VISIBLE }
        // "--" is the idle text, so any other value means the speed counter has seen bytes go out.
        waitFor { view(main, R.id.main_success_out).text.toString() != "--" }
        // Nothing has been sent back to the engine yet, so the incoming rate is still zero.
        assertEquals("0 B/s", view(main, R.id.main_success_in).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_lottie).visibility)
        return report
    }

    @Test
    fun connectThenDisconnect() {
        val main = startMain()
        val hint = main.findViewById<View>(R.id.main_connect_guide)
        assertEquals(View.VISIBLE, hint.visibility)
        // This socket takes the default node's address, so the engine's UDP packets land here; the
        // 5 s timeout keeps receive from hanging the test.
        DatagramSocket(InetSocketAddress("127.0.0.2", 11940)).use { node ->
            node.soTimeout = 5000
            view(main, R.id.main_connect_btn).performClick()
            assertEquals(View.INVISIBLE, hint.visibility)
            connect(main, "127.0.0.2", "11940")
            // The out speed is the keep-alive the engine really sent to the remote; what comes back counts as in.
            val keepAlive = DatagramPacket(ByteArray(64), 64)
            node.receive(keepAlive)
            // One 16-byte keep-alive within a second gives the 16 B/s out-speed checked next.
            assertEquals(16, keepAlive.length)
            assertEquals("16 B/s", view(main, R.id.main_success_out).text.toString())
            // Echoing the packet back to its sender makes the engine count 16 received bytes,
            // giving 16 B/s in.
            node.send(DatagramPacket(keepAlive.data, keepAlive.length, keepAlive.socketAddress))
            waitFor { view(main, R.id.main_success_in).text.toString() == "16 B/s" }
        }
        // A successful connect reaches the API as a report with returnStatus 1.
        waitFor { api.log("report").any { it.contains("\"returnStatus\":1") } }

        // The success panel's button asks for confirmation before disconnecting.
        view(main, R.id.main_success_test).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you want to disconnet\uff1f", dialog.findViewById<TextView>(R.id.confirm_content).text.toString())
        dialog.findViewById<TextView>(R.id.confirm_yes).performClick()
        // Disconnecting starts NodeSSActivity again, now carrying endTime and endData for the
        // stopped report.
        val stop = nodeSs()
        assertEquals(1, AppState.instance.statusCode)
        assertNotEquals("", stop.getStringExtra("endTime"))
        // The byte total varies, so only its unit suffix is checked.
        assertTrue(stop.getStringExtra("endData")!!.endsWith("B"))
        val stopped = Robolectric.buildActivity(NodeSSActivity::class.java, stop).setup().get()
        assertEquals(View.VISIBLE, stopped.findViewById<View>(R.id.nodeStop).visibility)
        assertEquals(stop.getStringExtra("endTime"), stopped.findViewById<TextView>(R.id.nodeStopTime).text.toString())
        waitFor { main.findViewById<View>(R.id.main_success).visibility == View.GONE }
        // Every control on this list must be enabled again once the tunnel is down.
        for (id in listOf(R.id.main_connect_btn, R.id.main_node_layout, R.id.main_drawer, R.id.main_local, R.id.main_lottie)) {
            assertTrue(main.findViewById<View>(id).isEnabled)
        }
        assertEquals("--", view(main, R.id.main_success_out).text.toString())
    }

    @Test
    fun refusedNodeEndsOnFailureScreenAndReconnectConnects() {
        // SG's entry in nodes.json carries the refused flag, so this connect fails.
        val main = startMain("SG")
        view(main, R.id.main_connect_btn).performClick()
        var failed: Intent? = null
        // The failure screen is started for a result, so it is peeked from the for-result queue,
        // not the plain started list.
        waitFor { failed = shadowOf(main).peekNextStartedActivityForResult()?.intent; failed?.component?.className == NodeCFActivity::class.java.name }
        assertEquals(999, shadowOf(main).peekNextStartedActivityForResult().requestCode)
        assertEquals(1, AppState.instance.statusCode)
        // A failed connect reaches the API as a report with returnStatus 3.
        waitFor { api.log("report").any { it.contains("\"returnStatus\":3") } }

        // The server takes the node back; the failure screen's reconnect answers 997.
        val nodes = File(data, "nodes.json")
        // Every refused flag in the copy becomes false, so the server no longer refuses the node
        // when asked again.
        nodes.writeText(nodes.readText().replace("\"refused\": true", "\"refused\": false"))
        shadowOf(main).receiveResult(failed, 997, null)
        connect(main, "127.0.0.6", "11944")
        // Home while the tunnel is up leaves it up.
        main.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"))
        // Idling the main looper delivers the broadcast to MainActivity's receiver before
        // statusCode is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, AppState.instance.statusCode)
    }

    @Test
    fun aPostConnectAdThatFailsToLoadStillEndsConnected() {
        val main = startMain()
        // The controller is a singleton shared by all tests, so its queue and loading flag are
        // reset to force a fresh location-12 load.
        with(AdmobController.instance) {
            interstitialAds.clear()
            interstitialLinkLoading = false
            // Without a unit id the location-12 load fails (no fill).
            linkInterstitialAdUnitId = ""
        }
        // Measured on SystemClock, which Robolectric advances as posted work runs, so a 15 s
        // delayed step would push the elapsed time past the bound.
        val start = SystemClock.uptimeMillis()
        view(main, R.id.main_connect_btn).performClick()
        connect(main, "127.0.0.2", "11940")
        // Shown at once, not after the 15 s connect check has fetched the config and connected again.
        assertTrue(SystemClock.uptimeMillis() - start < 15000)
    }

    @Test
    fun aStopAsTheTunnelComesUpIsNotUndoneByThePostConnectAds() {
        val main = startMain()
        // The user's stop lands as CONNECTED arrives, before the location-12 and 16 ads have loaded.
        VpnStatus.addStateListener(object : VpnStatus.StateListener {
            override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
                // disconnectVpn(4) is MainActivity's own stop path, called as the user's stop
                // would be.
                if (state == "CONNECTED") main.disconnectVpn(4)
            }

            override fun setConnectedVPN(uuid: String?) {}
        })
        view(main, R.id.main_connect_btn).performClick()
        nodeSs()
        // Two seconds of main-looper time let the posted ad and connect work run; none of it may
        // bring the tunnel back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, AppState.instance.statusCode)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_success).visibility)
    }

    /** The next started activity with the given action, dropping the others before it. */
    private fun startedAction(action: String): Intent? =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.action == action }

    @Test
    fun whileConnectedTheSpeedTestRatingNodeSwitchAndAutoDisconnectWork() {
        val main = startMain()
        view(main, R.id.main_connect_btn).performClick()
        val report = connect(main, "127.0.0.2", "11940")
        // Connect again while connected (past the 1.5 s debounce, on the wall clock) runs the speed test on the
        // node's host; so does the report's test button.
        Thread.sleep(1500)
        view(main, R.id.main_connect_btn).performClick()
        var measure: Intent? = null
        waitFor { measure = MainFlow.started(MeasureActivity::class.java); measure != null }
        // The speed test gets the connected node's IP.
        assertEquals("127.0.0.2", measure!!.getStringExtra("ip"))
        report.findViewById<View>(R.id.nodeStartTest).performClick()
        assertEquals("127.0.0.2", MainFlow.started(MeasureActivity::class.java)!!.getStringExtra("ip"))
        // A rating from the user opens the store page.
        report.findViewById<RatingBar>(R.id.nodeStopRateBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        var store: Intent? = null
        // startedAction skips the MeasureActivity intents still queued ahead of the store intent.
        waitFor { store = startedAction(Intent.ACTION_VIEW); store != null }
        assertTrue(store!!.dataString!!.endsWith("details?id=com.code.cardvpn"))

        // Another node picked in the list: confirmed, the tunnel moves to it.
        main.findViewById<View>(R.id.main_node_layout).performClick()
        // The node list is started for a result, and result code 99 with a selectNode extra hands
        // the pick back.
        val list = shadowOf(main).nextStartedActivityForResult.intent
        val germany = AppState.instance.informations!!.first { it.enReadyDefinition == "DE" }
        shadowOf(main).receiveResult(list, 99, Intent().putExtra("selectNode", germany))
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("Disconnect proxy and reconnect. From United States to Germany",
            confirm.findViewById<TextView>(R.id.confirm_content).text.toString())
        // A one-minute autoUnlinkMinute, set before confirming, lets the automatic disconnect fire
        // within the test.
        AppState.instance.dataInfo = AppState.instance.dataInfo!!.copy(autoUnlinkMinute = 1)
        confirm.findViewById<TextView>(R.id.confirm_yes).performClick()
        connect(main, "127.0.0.3", "11941")
        // autoUnlinkMinute later the session ends by itself on the stopped report.
        waitFor(stepMs = 1000) { AppState.instance.statusCode == 1 }
        // The automatic disconnect also starts the stopped report, with an endTime.
        assertNotEquals("", nodeSs().getStringExtra("endTime"))
    }

    @Test
    fun aConnectReportThatTimesOutIsSentAgain() {
        val main = startMain()
        // Written on the accept thread and read on the test thread, so both lists are
        // copy-on-write.
        val requests = CopyOnWriteArrayList<String>()
        val held = CopyOnWriteArrayList<Socket>()
        // Port 0 picks a free loopback port.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            // Reads each request line and never answers, so every call times out.
            thread(isDaemon = true) {
                while (true) {
                    // When use closes the server socket, accept throws and the loop ends.
                    val socket = try { silent.accept() } catch (e: IOException) { break }
                    // Held sockets stay open, so the client gets neither a reply nor a close and
                    // can only time out.
                    held += socket
                    requests += socket.getInputStream().bufferedReader().readLine() ?: ""
                }
            }
            // cardvpn.api points the app's API base URL at the silent socket.
            System.setProperty("cardvpn.api", "http://127.0.0.1:${silent.localPort}/")
            // vpnLog posts the connect report directly, without a tunnel, using the default node's
            // evidence id 1001.
            NodePresenterImpl().apply { attach(main) }.vpnLog(1001L, "us-nyc-01", 1, null)
            // A second request line on /nodalpoint/report proves the timed-out report was sent
            // again; the 30 s limit leaves room for the client's timeout.
            waitFor(limitMs = 30000, stepMs = 0) { requests.count { it.contains("/nodalpoint/report ") } == 2 }
        }
        // Closed only after the wait, so no held connection ends early.
        held.forEach { it.close() }
    }

    @Test
    fun connectingShowsTheLocation12AdAndTheHotSplashTheCachedOne() {
        val main = startMain()
        with(AdmobController.instance) {
            // Both queues are emptied, so the location-12 ad must come from a fresh load.
            listOf(interstitialAds, linkInterstitialAds).forEach { it.clear() }
            interstitialLinkLoading = false
        }
        // Read before the click; each show lowers both the total and the per-location counter by
        // one.
        val shows = PrefsStore.getInt("adShowNum")
        val shows12 = PrefsStore.getInt("adLocationShowNum12")
        view(main, R.id.main_connect_btn).performClick()
        nodeSs()
        val unit = "cardvpn/interstitial/12"
        // adEvents yields (event, unit, location) triples from the server log.
        waitFor { Triple("ad_show", unit, 12) in adEvents(api) }
        assertEquals(listOf(shows - 1, shows12 - 1), listOf(PrefsStore.getInt("adShowNum"), PrefsStore.getInt("adLocationShowNum12")))
        assertTrue(adEvents(api).containsAll(listOf("ad_load", "ad_load_success").map { Triple(it, unit, 12) }))

        // The shown ad's queue refills; a hot splash shows the cached ad at location 17.
        waitFor { AdmobController.instance.interstitialAds.isNotEmpty() }
        val shows17 = PrefsStore.getInt("adLocationShowNum17")
        // hot_splash marks a return to the running app, so the splash shows the cached
        // interstitial at location 17.
        Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("hot_splash", true)).setup()
        waitFor { Triple("ad_show", unit, 17) in adEvents(api) }
        assertEquals(shows17 - 1, PrefsStore.getInt("adLocationShowNum17"))
    }
}
