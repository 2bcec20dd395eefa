/*
 * Holds MainFlow, the helpers ConnectTest shares, and MainScreenTest, which checks MainActivity's
 * node display, drawer rows, failed-data dialog, update dialog and blocked-country exit. MainFlow
 * clears the static VpnStatus by reflection and binds the ExternalOpenVPNService binder, and both
 * must run before a MainActivity is built. mainIntentFromSplash runs the splash to get the intent
 * MainActivity is really started with. started drains the application's started-activity queue, so
 * each look-up consumes every intent it passes.
 */
package com.code.cardvpn

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.code.cardvpn.activity.AboutActivity
import com.code.cardvpn.activity.MainActivity
import com.code.cardvpn.activity.SplashActivity
import com.code.cardvpn.controller.AppState
import com.google.gson.Gson
import de.blinkt.openvpn.api.ExternalOpenVPNService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubapi.ApiServer
import util.PrefsStore
import java.io.File
import java.nio.file.Files

/** Shared by MainScreenTest and ConnectTest: the VPN stand-in's reset and binding, the data load and the started-activity look-up. */
internal object MainFlow {
    /** Forgets the VPN listeners and state that earlier tests' activities left in the static VpnStatus. */
    fun resetVpnStatus() {
        // The fields are static, hence get(null) and set(null, …); isAccessible lets them be
        // reached whatever their visibility.
        val vpnStatusClass = VpnStatus::class.java
        (vpnStatusClass.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        // State, message and level go back to a not-connected engine, the state a fresh
        // MainActivity expects on start.
        vpnStatusClass.getDeclaredField("state").apply { isAccessible = true }.set(null, "NOPROCESS")
        vpnStatusClass.getDeclaredField("logmessage").apply { isAccessible = true }.set(null, "No process running.")
        vpnStatusClass.getDeclaredField("level").apply { isAccessible = true }.set(null, ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    /** Registers the OpenVPN stand-in's binder for MainActivity's bindService (Robolectric creates no services). */
    fun bindVpnStandIn() {
        val app = RuntimeEnvironment.getApplication()
        // Creating the service and calling onBind(null) gives the binder Robolectric returns when
        // that component is bound.
        val binder = Robolectric.buildService(ExternalOpenVPNService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ExternalOpenVPNService::class.java), binder)
    }

    /** A later start from the launcher: the splash loads token, config, ads and nodes, then opens MainActivity. */
    fun mainIntentFromSplash(): Intent {
        PrefsStore.putBoolean("first_start", false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var main: Intent? = null
        // The intent is kept once found because started consumes the queue; the wait goes on until
        // the node list is also loaded.
        waitFor { main = main ?: started(MainActivity::class.java); main != null && !AppState.instance.informations.isNullOrEmpty() }
        return main!!
    }

    /** The next started activity of the given class, dropping the others before it; null if none. */
    fun started(cls: Class<*>): Intent? {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // nextStartedActivity removes the intent it returns, so each pass moves down the
            // queue.
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component?.className == cls.name) return next
        }
    }
}

/**
 * Each test starts its own API server, since some need it stopped first or fed edited data.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() {
        resetAppState()
        MainFlow.resetVpnStatus()
        MainFlow.bindVpnStandIn()
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheUsNodeOrTheSavedOneAndOpensAboutFromTheDrawer() {
        val api = startApi()
        try {
            val intent = MainFlow.mainIntentFromSplash()
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            assertEquals("United States", text(main, R.id.main_node_name))
            assertEquals("United States", text(main, R.id.main_success_name))
            // With no saved node, the US node (evidence id 1001) is chosen and saved as def_node.
            assertTrue(PrefsStore.getString("def_node")!!.contains("\"evidenceId\":1001"))

            val germany = AppState.instance.informations!!.first { it.enReadyDefinition == "DE" }
            PrefsStore.putString("def_node", Gson().toJson(germany))
            // A second MainActivity on the same intent picks up the newly saved node.
            val second = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            assertEquals("Germany", text(second, R.id.main_node_name))

            val drawer = second.findViewById<RecyclerView>(R.id.main_drawer_rcy)
            // An explicit measure and layout makes the RecyclerView bind rows, so the view holders
            // below exist.
            drawer.measure(0, 0); drawer.layout(0, 0, 600, 2000)
            // Row 3 opens About; row 2 below is Rate us.
            drawer.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
            assertNotNull(MainFlow.started(AboutActivity::class.java))
            // Rate us: nothing here handles market://, so the store's web page opens.
            drawer.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            assertEquals("https://play.google.com/store/apps/details?id=com.code.cardvpn", shadowOf(second).nextStartedActivity.dataString)
        } finally {
            api.stop()
        }
    }

    @Test
    fun failDialogTryAgainLoadsTheMissingData() {
        // Starting and stopping at once reserves a port with nothing listening, so every load
        // fails; the same port is reused below.
        val stopped = startApi().also { it.stop() }
        // Null ads count as missing data, so the failure dialog must appear.
        AppState.instance.ads = null
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Failed to obtain data. Whether to request data again?",
            dialog.findViewById<TextView>(R.id.confirm_content).text.toString())
        assertEquals("Try again", dialog.findViewById<TextView>(R.id.confirm_yes).text.toString())

        // Restarted on the port the app already uses, so Try again reaches it.
        val api = ApiServer.start(stopped.port())
        try {
            dialog.findViewById<TextView>(R.id.confirm_yes).performClick()
            // The reload must bring back both the ads and the config, whose localAssignee is 0 in
            // the stub data.
            waitFor { !AppState.instance.ads.isNullOrEmpty() && AppState.instance.dataInfo!!.localAssignee == 0 }
            waitFor { text(main, R.id.main_node_name) == "United States" }
        } finally {
            api.stop()
        }
    }

    @Test
    fun aNewVersionShowsTheUpdateDialogAndABlockedCountryTheExitDialog() {
        val data = Files.createTempDirectory("stubapi").toFile()
        File("stubs/stubapi/data").copyRecursively(data)
        // Raising clv from 24 to 25 in the copied product.json makes the server report a newer
        // version, which shows the update dialog.
        File(data, "product.json").apply { writeText(readText().replace("\"clv\": \"24\"", "\"clv\": \"25\"")) }
        System.setProperty("stubapi.data", data.path)
        val api = startApi()
        try {
            // A store app handles market:// here, so the update opens it.
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.code.cardvpn"))
            shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(market,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Details" } })
            val main = Robolectric.buildActivity(MainActivity::class.java, MainFlow.mainIntentFromSplash()).setup().get()
            val update = ShadowDialog.getLatestDialog()
            assertEquals("Bug fixes and faster connections.", update.findViewById<TextView>(R.id.confirm_content).text.toString())
            // Accepting the update opens the store through the market intent registered above.
            update.findViewById<TextView>(R.id.exit_yes).performClick()
            val store = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals(market.data, store.data)

            // No update, but the device is in a country the config lists in powerlessNation.
            AppState.instance.dataInfo = AppState.instance.dataInfo!!.copy(clv = "24")
            // zh-rCN sets the device country to CN.
            RuntimeEnvironment.setQualifiers("zh-rCN")
            val blocked = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.exit_yes).performClick()
            assertTrue(blocked.isFinishing)
            // A locale without a country is blocked nowhere.
            RuntimeEnvironment.setQualifiers("en")
            val open = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals("United States", text(open, R.id.main_node_name))
        } finally {
            api.stop()
            // The property and the data copy are removed, so later tests use the default stub
            // data.
            System.clearProperty("stubapi.data")
            data.deleteRecursively()
        }
    }
}
