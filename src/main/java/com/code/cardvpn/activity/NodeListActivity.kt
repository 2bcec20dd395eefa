/*
 * Shows the shared node list, lets the user pick a node or reload the list, and decides whether
 * closing goes straight to finish or through an interstitial ad. initViews registers a close
 * broadcast receiver and fills the adapter from AppState.informations. Unless statusCode is 2, it
 * also starts a ping pass that writes each node's delay. Picking a node stores it as the activity
 * result with code 99. Reloads go through the presenter, which calls back showNodes or showError,
 * and showNodes restarts the ping pass. The close button, the back key and a node pick made while
 * statusCode is 2 end in showBackAd or showInsertAd, which check the remote ad switch and
 * PrefsStore counters before showing a cached or newly loaded interstitial.
 */
package com.code.cardvpn.activity

import app.ui.adapter.NodeListAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import callback.AccessTokenCallback
import callback.AdLoadCallback
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.controller.DebouncedClickListener
import com.code.cardvpn.dialog.ConfirmDialog
import com.code.cardvpn.module.Information
import com.google.android.gms.ads.interstitial.InterstitialAd
import ui.binding.NodeListBinding
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import node.listing.NodeListPresenter
import node.listing.NodeListPresenterImpl
import node.listing.NodeListView
import util.AppLogger
import util.DeviceInfo
import util.PrefsStore

class NodeListActivity : BaseActivity<NodeListBinding, NodeListView, NodeListPresenter>(),
    NodeListView, AccessTokenCallback {
    /**
     * Read from the launch extra in initViews. When it is true and statusCode is not 2, closing
     * skips the ad path entirely.
     */
    var connecting = false
        private set
    /**
     * Cleared by the close broadcast so that any later ad check falls through to a plain finish.
     */
    var allowAds: Boolean = true
    /**
     * True when the shared list is null or empty. On a close while not connecting, it makes the
     * result code 98.
     */
    var noNodes = false
        private set
    /**
     * Cleared by finishAfterDelay so that an ad which loads after the 1.5 second timeout is not
     * shown.
     */
    var running = true
        private set
    /**
     * Time of the last handled back press, used to drop repeats within 1500 ms.
     */
    private var lastBackPress = 0L
    /**
     * Holds the current ping pass so that loadDelays can cancel it before starting another.
     */
    private var delayJob: Job? = null
    private val closeReceiver = CloseActivityReceiver()

    override fun createBinding(): NodeListBinding =
        NodeListBinding.inflate(LayoutInflater.from(this))

    override fun createPresenter(): NodeListPresenter = NodeListPresenterImpl()

    companion object {
        // Launches with request code 99. This screen answers with result code 99 and a selectNode
        // extra, or with 98 when closed with no nodes.
        fun start(context: Activity, connecting: Boolean) {
            val intent = Intent(context, NodeListActivity::class.java).apply {
                putExtra("connecting", connecting)
            }
            context.startActivityForResult(intent, 99)
        }
    }

    /**
     * Finishes the screen without ads only when the broadcast carries closeNodeLocal set to true.
     * Other intents on the same action are ignored.
     */
    inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra("closeNodeLocal")) {
                intent.extras?.let {
                    if (it.getBoolean("closeNodeLocal")) {
                        allowAds = false
                        finish()
                    }
                }
            }
        }
    }

    override fun initViews() {
        // Registered here and removed in onDestroy, so each instance must register exactly once.
        registerReceiver(closeReceiver, IntentFilter().apply { addAction("com.openVPN.card:close") })
        connecting = intent.getBooleanExtra("connecting", false)

        binding.listView.layoutManager = LinearLayoutManager(this)
        // The result is set before any finish path runs, so the chosen node reaches the caller
        // whether the screen closes directly or after an ad.
        binding.listView.adapter = NodeListAdapter(this) { _, node: Information ->
            Intent().apply {
                putExtra("selectNode", node)
                setResult(99, this)
            }
            // With statusCode 2 the pick goes through showInsertAd. Otherwise the screen closes at
            // once.
            if (AppState.getInstance().statusCode == 2) {
                showInsertAd()
            } else finish()
        }

        // Nodes are pinged only when statusCode is not 2. With status 2, the stored delays are
        // shown unchanged.
        if (AppState.getInstance().statusCode != 2) {
            loadDelays()
        }

        // A missing or empty list sets noNodes. The adapter is filled only when the list exists.
        AppState.getInstance().informations?.let {
            if (it.size == 0) noNodes = true
            (binding.listView.adapter as NodeListAdapter).setItems(it)
        } ?: run { noNodes = true }
    }

    override fun bindListeners() {
        binding.closeButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                // Same branching as the back key. Repeat clicks are filtered by
                // DebouncedClickListener rather than the 1500 ms guard.
                if (connecting && AppState.getInstance().statusCode != 2) {
                    finish()
                } else {
                    if (!connecting && noNodes) setResult(98)
                    showBackAd()
                }
            }
        })
        binding.loadButton.setOnClickListener { onLoadClick(it) }
    }

    private fun onLoadClick(v: View) {
        // Stays disabled until showNodes, showError, onFailure, the dialog's cancel, or a back
        // press turns it back on.
        binding.loadButton.isEnabled = false
        // With statusCode 2 the reload needs confirmation and first broadcasts a stop request.
        // Otherwise the presenter is asked directly.
        if (AppState.getInstance().statusCode == 2) {
            ConfirmDialog(
                context = this,
                content = "Disconnect servers and speed up nodes",
                onConfirm = {
                    // Ask the VPN service to stop before reloading the node list
                    Intent().apply {
                        putExtra("stopVPN", true)
                        action = "com.openVPN.card:speed"
                        sendBroadcast(this)
                    }
                    presenter?.loadNodes(this)
                },
                onCancel = {
                    binding.loadButton.isEnabled = true
                }
            ).showWithAnimation(true)
        } else {
            presenter?.loadNodes(this)
        }
    }

    private fun loadDelays() {
        // Nodes are pinged one after another on the IO dispatcher. Each node's delay is written
        // into the shared list in place. A new run (after a reload) stops the one before it.
        delayJob?.cancel()
        delayJob = lifecycleScope.launch(Dispatchers.IO) {
            val nodeInfos = AppState.getInstance().informations
            nodeInfos?.let { list ->
                for (i in list.indices) {
                    val delay = DeviceInfo.pingDelay(list[i].nodeIp ?: "")
                    // Checked after the blocking ping so that a cancelled pass stops before it
                    // writes into the list that a newer pass now updates.
                    ensureActive()
                    // US nodes slower than 100ms are shown with a random delay below 60ms
                    if ("us" == list[i].enReadyDefinition || "US" == list[i].enReadyDefinition) {
                        // For example, "140ms" becomes 140, which is over 100, so a value from 0ms
                        // to 59ms is written. "80ms" is kept as it is.
                        if (delay.replace("ms", "").toInt() > 100) {
                            list[i].delay = Random.nextInt(60).toString() + "ms"
                        } else {
                            list[i].delay = delay
                        }
                    } else {
                        list[i].delay = delay
                    }
                    // After each node, the whole list is posted to the adapter on the main thread,
                    // so rows refresh as each ping finishes.
                    lifecycleScope.launch(Dispatchers.Main) {
                        (binding.listView.adapter as NodeListAdapter).setItems(list)
                    }
                }
            }
        }
    }

    /**
     * Called after a successful reload. It re-reads the shared list, recomputes noNodes and
     * restarts the ping pass, cancelling any older one.
     */
    override fun showNodes() {
        binding.loadButton.isEnabled = true
        val nodeInfos = AppState.getInstance().informations
        noNodes = nodeInfos.isNullOrEmpty()
        nodeInfos?.let {
            (binding.listView.adapter as NodeListAdapter).setItems(it)
        }
        loadDelays()
    }

    override fun showError() {
        binding.loadButton.isEnabled = true
        DeviceInfo.showToast("Unknow Error please try again")
    }

    override fun onSuccess(code: Int, retryCode: Int) {
        // Only code 5 starts a reload. All other codes are ignored.
        if (code == 5) presenter?.loadNodes(this)
    }

    override fun onFailure(code: Int) {
        binding.loadButton.isEnabled = true
        DeviceInfo.showToast("Unknow Error please try again")
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(closeReceiver)
    }

    /**
     * Handles only the back key's down event. Presses within 1500 ms of the last handled one are
     * swallowed, but every press re-enables the load button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            binding.loadButton.isEnabled = true
            val now = System.currentTimeMillis()
            if (now - lastBackPress < 1500) return true
            lastBackPress = now
            if (connecting && AppState.getInstance().statusCode != 2) {
                finish()
            } else {
                if (!connecting && noNodes) setResult(98)
                showBackAd()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showBackAd() {
        // The ads list is force-unwrapped, so AppState.ads must be set before the screen closes
        // this way.
        val locationData = AppState.getInstance().ads!!
        // Only the first entry with location 21 decides the switch. If there is none, the ad stays
        // off.
        var cardNodeLocBack21 = false
        for (data in locationData) {
            if (data.location == 21) {
                cardNodeLocBack21 = data.switch == 1
                break
            }
        }
        // All four counters must be positive: the global show and click counts and both counts for
        // location 21.
        if (allowAds && cardNodeLocBack21 && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt(
                "adClickNum"
            ) > 0 && PrefsStore.getInt(
                "adLocationShowNum21"
            ) > 0 && PrefsStore.getInt(
                "adLocationClickNum21"
            ) > 0
        ) {
            // The cached pools are tried in order: interstitialAds first, then
            // linkInterstitialAds. The last cached ad in the chosen pool is shown.
            if (AdmobController.getInstance().interstitialAds.size > 0) {
                // The location 21 counter is decreased before showing. adMode is 2 when statusCode
                // is 2 and 1 otherwise.
                decreaseAdShowCount(21)
                AdmobController.getInstance().adMode =
                    if (AppState.getInstance().statusCode == 2) 2 else 1
                AdmobController.getInstance().interstitialLocation = 21
                // finish runs before the ad is shown, so the ad appears as this screen closes and
                // the earlier result is delivered.
                finish()
                EventTracker.getInstance().logKeyWithId(
                    "ad_show_card", AdmobController.getInstance().linkInterstitialAdUnitId!!,
                    false, 21
                )
                // The cached pool is read from its last element, and show is given this activity
                // as its host.
                AdmobController.getInstance().interstitialAds.last().show(this)
                AppLogger.log("mInsertLink node back cache")
            } else if (AdmobController.getInstance().linkInterstitialAds.size > 0) {
                decreaseAdShowCount(21)
                AdmobController.getInstance().adMode =
                    if (AppState.getInstance().statusCode == 2) 2 else 1
                AdmobController.getInstance().linkInterstitialLocation = 21
                finish()
                EventTracker.getInstance().logKeyWithId(
                    "ad_show_card", AdmobController.getInstance().noLinkInterstitialAdUnitId!!,
                    false, 21
                )
                AdmobController.getInstance().linkInterstitialAds.last().show(this)
                AppLogger.log("mInsertNotLink node back cache")
            } else {
                // With no cached ad, the screen closes at once and an ad for location 21 is only
                // requested. The link or no-link loader is chosen by statusCode.
                finish()
                if (AppState.getInstance().statusCode == 2) {
                    AdmobController.getInstance().adMode = 2
                    AppLogger.log("mInsertLink node back load")
                    AdmobController.getInstance()
                        .loadInterstitialLink(21)
                } else {
                    AdmobController.getInstance().adMode = 1
                    AppLogger.log("mInsertNotLink node back load")
                    AdmobController.getInstance()
                        .loadInterstitialNoLink(21)
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Timeout path of showInsertAd. Clearing running first keeps a late onLoaded from showing its
     * ad.
     */
    private fun finishAfterDelay() {
        running = false
        finish()
    }

    /**
     * Uses the same checks as showBackAd but for location 19. adMode is always 2 because this is
     * reached only from a node pick while statusCode is 2.
     */
    private fun showInsertAd() {
        val locationData = AppState.getInstance().ads!!
        var cardNodeLoc19 = false
        for (data in locationData) {
            if (data.location == 19) {
                cardNodeLoc19 = data.switch == 1
                break
            }
        }
        if (allowAds && cardNodeLoc19 && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt(
                "adClickNum"
            ) > 0 && PrefsStore.getInt(
                "adLocationShowNum19"
            ) > 0 && PrefsStore.getInt(
                "adLocationClickNum19"
            ) > 0
        ) {
            // Here the location 19 counter is spent and the screen finishes before the cached ad
            // is shown, as in showBackAd.
            if (AdmobController.getInstance().interstitialAds.size > 0) {
                decreaseAdShowCount(19)
                AdmobController.getInstance().adMode = 2
                AdmobController.getInstance().interstitialLocation = 19
                finish()
                EventTracker.getInstance().logKeyWithId(
                    "ad_show_card", AdmobController.getInstance().linkInterstitialAdUnitId!!,
                    false, 19
                )
                AdmobController.getInstance().interstitialAds.last().show(this)
                AppLogger.log("mInsertLink node cache")
            } else if (AdmobController.getInstance().linkInterstitialAds.size > 0) {
                decreaseAdShowCount(19)
                AdmobController.getInstance().adMode = 2
                AdmobController.getInstance().linkInterstitialLocation = 19
                finish()
                EventTracker.getInstance().logKeyWithId(
                    "ad_show_card", AdmobController.getInstance().noLinkInterstitialAdUnitId!!,
                    false, 19
                )
                AdmobController.getInstance().linkInterstitialAds.last().show(this)
                AppLogger.log("mInsertNotLink node cache")
            } else {
                // Close the screen if no ad arrives within 1.5 seconds
                Handler().postDelayed({ finishAfterDelay() }, 1500)
                // In this branch the screen stays open while the ad loads, and the posted timeout
                // is what finishes it.
                AdmobController.getInstance().adMode = 2
                AppLogger.log("mInsertLink node load")
                AdmobController.getInstance().loadInterstitialLink(
                    19,
                    object : AdLoadCallback<InterstitialAd?> {
                        override fun onLoaded(interstitialAd: InterstitialAd?) {
                            // The ad is shown only if the timeout has not fired yet. The screen is
                            // still finished by that timeout, even though the ad is already shown.
                            if (running) {
                                decreaseAdShowCount(19)
                                EventTracker.getInstance().logKeyWithId(
                                    "ad_show_card",
                                    AdmobController.getInstance().linkInterstitialAdUnitId!!,
                                    false, 19
                                )
                                interstitialAd?.show(this@NodeListActivity)
                            }
                        }

                        // Load failures are ignored here. The pending timeout still closes the
                        // screen.
                        override fun onFinished(failed: Boolean) {}
                    })
            }
        } else {
            finish()
        }
    }
}
