/*
 * Drives NodeListActivity against the local ApiServer that ApiTest starts fresh for each test, and
 * also drives NodeListAdapter on its own. The helpers lay the RecyclerView out at a fixed size so
 * that its rows exist as children. They then read each row's texts, and the drawable resource id
 * that its delay icon was created from. The first two tests click the load button and run the main
 * looper through waitFor until the server's request log and the rows settle, then check the result
 * the screen finishes with. The third test binds rows by hand to see which icon each delay string
 * selects.
 */
package com.code.cardvpn

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.NodeListAdapter
import com.code.cardvpn.activity.NodeListActivity
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.module.Information
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import util.DeviceInfo
import util.PrefsStore

/** NodeListActivity on the stub server's nodes (127.0.0.x), and the adapter's delay rules. */
@RunWith(RobolectricTestRunner::class)
class NodeListTest : ApiTest() {
    /**
     * A RecyclerView creates its child views only during layout, so it is measured and laid out at
     * 1080x4000 first. Every row that fits in 4000 px then exists as a child; rows below that
     * height would be missing from the returned list.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId is the resource id Robolectric's drawable shadow recorded, so icons compare
     * directly against R.drawable ids.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Counts getlisting lines in the server's request log that contain "200 200", so each finished
     * reload raises the count by one and waitFor can tell one reload from the next.
     */
    private fun listings() = api.log("requests").count { it.contains("/getlisting 200 200") }

    @Test
    fun reloadListsTheNodesWithTheirPingDelayAndAPickReturnsIt() {
        // The default node, evidenceId 1002, is saved before the activity starts. The checks below
        // expect it as the row at index 1, the only row with a visible select marker, and as the
        // node a click on that row returns.
        PrefsStore.putString("def_node", """{"enReadyDefinition":"DE","evidenceId":1002,"nodeIp":"127.0.0.3"}""")
        val activity = Robolectric.buildActivity(NodeListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.node_list)
        val load = activity.findViewById<View>(R.id.node_list_load)
        // No token yet: the list request gets 40017, the token is renewed (code 5) and the list fetched.
        load.performClick()
        // Waits for exactly one finished listing, five laid-out rows, and a delay text such as
        // "37ms" on every row, so that all delays have been filled in before the checks run.
        waitFor { listings() == 1 && rows(list).size == 5 && rows(list).all { it.text(R.id.node_item_delay).matches(Regex("\\d+ms")) } }
        val shown = rows(list)
        assertEquals("United States", shown[0].text(R.id.node_item_name))
        // Each delay from the loopback nodes falls under the 200ms threshold that the third test
        // pins down, so every row shows the good icon.
        shown.forEach { assertEquals(R.drawable.icon_node_good, it.icon(R.id.node_item_delay_icon)) }
        assertEquals(listOf(View.GONE, View.VISIBLE), shown.take(2).map { it.findViewById<View>(R.id.node_item_select).visibility })
        assertTrue(load.isEnabled)

        // A second reload must finish, with the listing count at 2 and the button enabled again,
        // before a row is picked, so the pick reads the reloaded list.
        load.performClick()
        waitFor { listings() == 2 && !activity.isFinishing && load.isEnabled }
        rows(list)[1].performClick()
        assertTrue(activity.isFinishing)
        assertEquals(99, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getSerializableExtra("selectNode") as Information
        assertEquals(1002L, picked.evidenceId)
    }

    @Test
    fun whileConnectedReloadStopsTheVpnFirstAndClosingWithNoNodesReturns98() {
        // With statusCode 2, the load click opens a confirm dialog. Only after the user confirms
        // is the stopVPN broadcast sent and the listing fetched.
        AppState.instance.statusCode = 2
        val activity = Robolectric.buildActivity(NodeListActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.node_list_load).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_yes).performClick()
        // broadcastIntents holds every intent the application sent, in order, so last() is the one
        // produced by the confirm click.
        val stop = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.openVPN.card:speed", stop.action)
        assertTrue(stop.getBooleanExtra("stopVPN", false))
        waitFor { listings() == 1 }

        // Clears the status and the node list so the next screen opens with nothing in it; closing
        // that screen then gives result code 98.
        AppState.instance.statusCode = -1
        AppState.instance.informations = ArrayList()
        val empty = Robolectric.buildActivity(NodeListActivity::class.java).setup().get()
        empty.findViewById<View>(R.id.node_list_close).performClick()
        assertTrue(empty.isFinishing)
        assertEquals(98, shadowOf(empty).resultCode)
        // Nodes reloaded on such a screen: closing it no longer reports none.
        val reloaded = Robolectric.buildActivity(NodeListActivity::class.java).setup().get()
        val load = reloaded.findViewById<View>(R.id.node_list_load)
        load.performClick()
        // Waits until the load button is re-enabled and AppState.informations holds nodes, so the
        // close click sees a filled list.
        waitFor { load.isEnabled && !AppState.instance.informations.isNullOrEmpty() }
        reloaded.findViewById<View>(R.id.node_list_close).performClick()
        assertTrue(reloaded.isFinishing)
        assertNotEquals(98, shadowOf(reloaded).resultCode)
    }

    @Test
    fun delaysPickTheQualityIconAndAMissedPingReadsAsPoor() {
        val context = RuntimeEnvironment.getApplication()
        // An empty IP gives "1000ms", the same string as the first node below, which the adapter
        // shows with the poor icon.
        assertEquals("1000ms", DeviceInfo.pingDelay("")) // a node without an IP
        // Three delays around the thresholds: 1000ms maps to poor, 200ms to centre and 199ms to
        // good, so the cut between centre and good lies between 199 and 200.
        val nodes = listOf("1000ms", "200ms", "199ms").mapIndexed { i, delay ->
            Gson().fromJson("""{"enReadyDefinition":"DE","evidenceId":$i,"delay":"$delay"}""", Information::class.java)
        }
        val adapter = NodeListAdapter(context, nodes) { _, _ -> }
        // The adapter is not attached to a RecyclerView, so each position gets its own holder,
        // created on a bare FrameLayout parent and bound at once.
        val icons = nodes.indices.map { i ->
            adapter.onCreateViewHolder(FrameLayout(context), 0).also { adapter.onBindViewHolder(it, i) }.itemView
                .icon(R.id.node_item_delay_icon)
        }
        assertEquals(listOf(R.drawable.icon_node_poor, R.drawable.icon_node_center, R.drawable.icon_node_good), icons)
    }
}
