package com.code.cardvpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.code.cardvpn.activity.MainActivity
import com.code.cardvpn.activity.NodeCFActivity
import com.code.cardvpn.activity.NodeSSActivity
import com.code.cardvpn.controller.AppState
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubapi.ApiServer
import util.PrefsStore
import java.io.File
import java.nio.file.Files

/** Connect, disconnect and a refused node through the OpenVPN stand-in, on the stub API server. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private lateinit var data: File
    private lateinit var api: ApiServer

    @Before
    fun setUp() {
        resetAppState()
        MainFlow.resetVpnStatus()
        ShadowVpnService.setPrepareResult(null)
        // The server reads a copy of its data, so a test may change a node's answer.
        data = Files.createTempDirectory("stubapi").toFile()
        File("stubs/stubapi/data").copyRecursively(data, overwrite = true)
        System.setProperty("stubapi.data", data.path)
        api = startApi()
        MainFlow.bindVpnStandIn()
    }

    @After
    fun tearDown() {
        api.stop()
        System.clearProperty("stubapi.data")
        data.deleteRecursively()
    }

    /** MainActivity on loaded data, once the engine's first NOPROCESS has arrived. */
    private fun startMain(defNodeCountry: String? = null): MainActivity {
        val intent = MainFlow.mainIntentFromSplash()
        if (defNodeCountry != null) {
            val node = AppState.instance.informations!!.first { it.enReadyDefinition == defNodeCountry }
            PrefsStore.putString("def_node", Gson().toJson(node))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { AppState.instance.statusCode != -1 }
        return main
    }

    private fun view(main: MainActivity, id: Int) = main.findViewById<TextView>(id)

    /** Waits for NodeSSActivity to be started and returns its intent. */
    private fun nodeSs(): Intent {
        var ss: Intent? = null
        waitFor { ss = MainFlow.started(NodeSSActivity::class.java); ss != null }
        return ss!!
    }

    private fun connect(main: MainActivity, ip: String, port: String) {
        val ss = nodeSs()
        assertEquals(2, AppState.instance.statusCode)
        assertEquals(ip, ss.getStringExtra("ip"))
        assertEquals(port, ss.getStringExtra("port"))
        assertEquals("udp", ss.getStringExtra("protocol"))
        val report = Robolectric.buildActivity(NodeSSActivity::class.java, ss).setup().get()
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.nodeStart).visibility)
        assertEquals(ip, report.findViewById<TextView>(R.id.nodeStartIp).text.toString())
        waitFor { main.findViewById<View>(R.id.main_success).visibility == View.VISIBLE }
        waitFor { view(main, R.id.main_success_out).text.toString() != "--" }
        assertEquals("0 B/s", view(main, R.id.main_success_in).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_lottie).visibility)
    }

    @Test
    fun connectThenDisconnect() {
        val main = startMain()
        val hint = main.findViewById<View>(R.id.main_connect_guide)
        assertEquals(View.VISIBLE, hint.visibility)
        view(main, R.id.main_connect_btn).performClick()
        assertEquals(View.INVISIBLE, hint.visibility)
        connect(main, "127.0.0.2", "11940")
        waitFor { api.log("report").any { it.contains("\"returnStatus\":1") } }

        view(main, R.id.main_success_test).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you want to disconnet\uff1f", dialog.findViewById<TextView>(R.id.confirm_content).text.toString())
        dialog.findViewById<TextView>(R.id.confirm_yes).performClick()
        val stop = nodeSs()
        assertEquals(1, AppState.instance.statusCode)
        assertNotEquals("", stop.getStringExtra("endTime"))
        assertTrue(stop.getStringExtra("endData")!!.endsWith("B"))
        val stopped = Robolectric.buildActivity(NodeSSActivity::class.java, stop).setup().get()
        assertEquals(View.VISIBLE, stopped.findViewById<View>(R.id.nodeStop).visibility)
        assertEquals(stop.getStringExtra("endTime"), stopped.findViewById<TextView>(R.id.nodeStopTime).text.toString())
        waitFor { main.findViewById<View>(R.id.main_success).visibility == View.GONE }
        for (id in listOf(R.id.main_connect_btn, R.id.main_node_layout, R.id.main_drawer, R.id.main_local, R.id.main_lottie)) {
            assertTrue(main.findViewById<View>(id).isEnabled)
        }
        assertEquals("--", view(main, R.id.main_success_out).text.toString())
    }

    @Test
    fun refusedNodeEndsOnFailureScreenAndReconnectConnects() {
        val main = startMain("SG")
        view(main, R.id.main_connect_btn).performClick()
        var failed: Intent? = null
        waitFor { failed = shadowOf(main).peekNextStartedActivityForResult()?.intent; failed?.component?.className == NodeCFActivity::class.java.name }
        assertEquals(999, shadowOf(main).peekNextStartedActivityForResult().requestCode)
        assertEquals(1, AppState.instance.statusCode)
        waitFor { api.log("report").any { it.contains("\"returnStatus\":3") } }

        // The server takes the node back; the failure screen's reconnect answers 997.
        val nodes = File(data, "nodes.json")
        nodes.writeText(nodes.readText().replace("\"refused\": true", "\"refused\": false"))
        shadowOf(main).receiveResult(failed, 997, null)
        connect(main, "127.0.0.6", "11944")
    }
}
