/*
 * Shows a screen after a connection stops, where the user can close, reconnect or go back to the
 * list, and the choice is returned to the caller as a result code. While the screen is open, it
 * fills an ad slot with a location-20 native ad. It prefers the linked ad queue over the unlinked
 * one, and shows an ad only when that location's switch is on and four stored counters are
 * positive. A receiver registered in initViews and unregistered in onDestroy lets broadcasts show
 * an ad later or hide the ad view.
 */
package com.code.cardvpn.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import com.code.cardvpn.CardApp
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.google.android.gms.ads.nativead.NativeAd
import presenter.AdLoaderContract
import ui.binding.NodeCfBinding
import presenter.NodeCfPresenter
import presenter.NodeCfPresenterImpl
import util.PrefsStore

class NodeCFActivity : BaseActivity<NodeCfBinding, Any, NodeCfPresenter>(), AdLoaderContract {

    /**
     * Cleared by showNativeAd, so the receiver shows no new ad once one has been displayed;
     * loadNativeAd does not check this flag.
     */
    private var canShowNative = true

    /**
     * Taken from the switch of the first ad config with location 20; stays false if there is none.
     */
    private var nativeAdEnabled = false

    override fun createBinding(): NodeCfBinding = NodeCfBinding.inflate(LayoutInflater.from(this))

    override fun createPresenter(): NodeCfPresenter = NodeCfPresenterImpl()

    companion object {
        // Uses request code 999; the caller's result handler gets 997 for reconnect, 998 for back
        // to list, and the default result when the close button is used.
        fun start(context: Activity, stopState: Int) {
            val intent = Intent(context, NodeCFActivity::class.java)
            intent.putExtra("stopState", stopState)
            context.startActivityForResult(intent, 999)
        }
    }

    fun loadNativeAd() {
        // Stops at the first location-20 entry; a null ads list throws here.
        for (ad in AppState.getInstance().ads!!) {
            if (ad.location == 20) {
                nativeAdEnabled = (ad.switch == 1)
                break
            }
        }
        // Every counter must be above zero; for example, adLocationClickNum20 at 0 empties the ad
        // view even with the switch on.
        if (nativeAdEnabled && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 && PrefsStore.getInt("adLocationShowNum20") > 0 && PrefsStore.getInt(
                "adLocationClickNum20"
            ) > 0
        ) {
            // The last queued ad is shown, and showNativeAd later removes that same last element.
            // If both queues are empty, only a load is requested, and a later broadcast can show
            // the ad.
            if (AdmobController.getInstance().linkNativeAds.isNotEmpty()) {
                AdmobController.getInstance().linkNativeLocation = 20
                showNativeAd(AdmobController.getInstance().linkNativeAds.last(), true)
            } else if (AdmobController.getInstance().nativeAds.isNotEmpty()) {
                AdmobController.getInstance().noLinkNativeLocation = 20
                showNativeAd(AdmobController.getInstance().nativeAds.last(), false)
            } else {
                AdmobController.getInstance().loadNativeNoLink(20)
            }
        } else {
            binding.adView.removeAllViews()
        }
    }

    fun getCanShowNative(): Boolean {
        return canShowNative
    }

    fun getNativeAdEnabled(): Boolean {
        return nativeAdEnabled
    }

    /**
     * Does nothing for a null ad. Otherwise it reports and logs the show against the unit id
     * matching isLink, lowers the location-20 show count, renders the ad and consumes it from its
     * queue.
     */
    fun showNativeAd(nativeAd: NativeAd?, isLink: Boolean) {
        if (nativeAd != null) {
            if (isLink) {
                AdmobController.getInstance().reportAdEvent("ad_show", 20, AdmobController.getInstance().linkNativeAdUnitId!!)
            } else {
                AdmobController.getInstance().reportAdEvent("ad_show", 20, AdmobController.getInstance().noLinkNativeAdUnitId!!)
            }

            canShowNative = false
            decreaseAdShowCount(20)
            EventTracker.getInstance().logKeyWithId(
                "ad_show_card", if (isLink) AdmobController.getInstance().linkNativeAdUnitId!! else AdmobController.getInstance().noLinkNativeAdUnitId!!, true, 20
            )
            // Defaults to 2 without a location-20 config; unlike loadNativeAd this loop does not
            // break, so the last matching entry wins.
            var adKeyState = 2
            for (ad in AppState.getInstance().ads!!) {
                if (20 == ad.location) {
                    adKeyState = ad.adKeyState
                }
            }
            binding.adView.setNativeAd(nativeAd, adKeyState)
            // After a linked ad, unlinked ads are loaded only if that queue is empty; after an
            // unlinked ad, a load is always requested to refill.
            if (isLink) {
                if (AdmobController.getInstance().linkNativeAds.size > 0) {
                    AdmobController.getInstance().linkNativeAds.removeLast()
                }
                if (AdmobController.getInstance().nativeAds.size <= 0) {
                    AdmobController.getInstance().loadNativeNoLink(20)
                }
            } else {
                if (AdmobController.getInstance().nativeAds.size > 0) {
                    AdmobController.getInstance().nativeAds.removeLast()
                }
                AdmobController.getInstance().loadNativeNoLink(20)
            }
        }
    }

    private val adShowReceiver = AdShowReceiver()

    inner class AdShowReceiver : BroadcastReceiver() {

        // The showNative and clickNative extras are checked separately, so one intent can carry
        // both.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.hasExtra("showNative")) {
                    val extras = intent.extras
                    if (extras != null) {
                        if (extras.getBoolean("showNative")) {
                            // Same gate as loadNativeAd plus the one-show flag and being the
                            // current activity. When both queues are empty nothing is loaded here.
                            if (getCanShowNative() && localClassName == CardApp.instance.currentActivityName && getNativeAdEnabled() && PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 && PrefsStore.getInt(
                                    "adLocationShowNum20"
                                ) > 0 && PrefsStore.getInt("adLocationClickNum20") > 0
                            ) {
                                if (AdmobController.getInstance().linkNativeAds.isNotEmpty()) {
                                    AdmobController.getInstance().linkNativeLocation = 20
                                    showNativeAd(AdmobController.getInstance().linkNativeAds.last(), true)
                                } else if (AdmobController.getInstance().nativeAds.isNotEmpty()) {
                                    AdmobController.getInstance().noLinkNativeLocation = 20
                                    showNativeAd(AdmobController.getInstance().nativeAds.last(), false)
                                }
                            }
                        }
                    }
                }
                if (intent.hasExtra("clickNative")) {
                    val extras = intent.extras
                    if (extras != null) {
                        if (extras.getBoolean("clickNative")) {
                            if (localClassName == CardApp.instance.currentActivityName) {
                                // INVISIBLE keeps the ad view's layout space.
                                binding.adView.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(adShowReceiver)
    }

    override fun initViews() {
        registerReceiver(adShowReceiver, IntentFilter().apply {
            addAction("com.openVPN.card:speed")
        })

        // Stays 3 without extras; extras lacking the key give 0.
        var stopState = 3
        val extras = intent.extras
        if (extras != null) {
            stopState = extras.getInt("stopState")
        }
        if (stopState == 3) {
            binding.infoText.text = "Sorry, the connection has been cancelled, please reselect"
        }
        // Logs stage 1 for a cancelled connection, 0 otherwise.
        EventTracker.getInstance().logStage(if (stopState == 3) 1 else 0)
        loadNativeAd()
    }

    override fun bindListeners() {
        binding.closeButton.setOnClickListener { finish() }
        binding.reconnectText.setOnClickListener {
            setResult(997)
            finish()
        }
        binding.toListText.setOnClickListener {
            EventTracker.getInstance().logCount(2)
            setResult(998)
            finish()
        }
    }
}
