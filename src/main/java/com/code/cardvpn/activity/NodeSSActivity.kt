/*
 * Shows a node result screen in one of two layouts. When AppState's status code is 2 it shows the
 * start layout with ip, port, protocol, a running chronometer and live traffic figures; otherwise
 * it shows the stop layout with the end time and data the caller passed in. initViews registers a
 * broadcast receiver, reads the saved default node from PrefsStore, fills the views, then calls
 * loadNativeAd to place a location-16 native ad from AdmobController's link or no-link caches. The
 * receiver updates traffic text, records spaceTime once, finishes when the network is lost, and
 * shows or hides the native ad on request. Close and back call finish, then showInterstitial18;
 * the test button opens MeasureActivity, then calls showInterstitial22.
 */
package com.code.cardvpn.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import ui.binding.NodeSsBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.cardvpn.CardApp
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.module.ByteModule
import com.code.cardvpn.module.Information
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import app.model.ModelHolder
import presenter.AdLoaderContract
import util.AppLogger
import util.FlagHelper
import util.PrefsStore
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NodeSSActivity : BaseActivity<NodeSsBinding, Any, ModelHolder>(), AdLoaderContract {

    /**
     * Parsed from the "def_node" preference JSON; when Gson yields null, the flag and name views
     * are left unset.
     */
    private var nodeInfo: Information? = null

    /**
     * -1 means not yet measured. The receiver sets it once, to the milliseconds between startTime
     * and the first speed broadcast. The tick listener leaves startReceived untouched while it is
     * -1.
     */
    var spaceTime: Long = -1
    /**
     * Wall-clock milliseconds, set in initViews only when the status code is 2; otherwise it stays
     * 0.
     */
    var startTime: Long = 0
        private set

    /**
     * Taken by loadNativeAd from the switch of the first ads entry at location 16. The receiver
     * checks it before showing a native ad on request.
     */
    var nativeAdEnabled = false
        private set

    /**
     * Cleared by showNativeAd once an ad is placed. After that, showNative broadcasts no longer
     * place another ad, though loadNativeAd does not check it.
     */
    var canShowNative = true
        private set

    companion object {
        /**
         * Passes all five values as string extras. endTime and endData default to empty and are
         * read only by the stop layout.
         */
        fun start(context: Context, ip: String, port: String, protocol: String, endTime: String = "", endData: String = "") {
            val intent = Intent(context, NodeSSActivity::class.java)
            intent.putExtra("ip", ip)
            intent.putExtra("port", port)
            intent.putExtra("protocol", protocol)
            intent.putExtra("endTime", endTime)
            intent.putExtra("endData", endData)
            context.startActivity(intent)
        }
    }

    /**
     * Overwritten from the intent extras in initViews; getString returns null for a missing key,
     * so the views fall back when shown.
     */
    private var ip: String? = ""
    private var port: String? = ""
    private var protocol: String? = ""

    override fun createBinding() = NodeSsBinding.inflate(LayoutInflater.from(this))
    override fun createPresenter() = ModelHolder()

    override fun initViews() {

        // Registered here and unregistered in onDestroy, so the receiver, which writes into
        // binding views, does not outlive the activity.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.openVPN.card:speed")
        registerReceiver(netSpeedReceiver, intentFilter)

        val extras = this.intent.extras
        if(extras != null) {
            ip = extras.getString("ip")
            port = extras.getString("port")
            protocol = extras.getString("protocol")
        }

        val defNodeJson = PrefsStore.getString("def_node")
        nodeInfo = Gson().fromJson(defNodeJson, Information::class.java)

        nodeInfo?.let {
            // Status code 2 fills the start layout's icon and name, otherwise the stop layout's.
            // The name falls back to enReadyDefinition when nodeTitle or its en text is null.
            if(AppState.instance.statusCode == 2) {
                Glide.with(this).load(FlagHelper.getFlagUrl(it.enReadyDefinition)).apply(
                    RequestOptions().circleCrop()
                ).into(binding.icon)
                binding.name.text = it.nodeTitle?.en ?: it.enReadyDefinition
            } else {
                Glide.with(this).load(FlagHelper.getFlagUrl(it.enReadyDefinition)).apply(
                    RequestOptions().circleCrop()
                ).into(binding.stopIcon)
                binding.stopName.text = it.nodeTitle?.en ?: it.enReadyDefinition
            }
        }

        if(AppState.instance.statusCode == 2) {
            EventTracker.instance.logKey("app_report_success_card")
            binding.stopTime.visibility = View.GONE
            binding.startLayout.visibility = View.VISIBLE
            binding.stopLayout.visibility = View.GONE

            // Falls back from the ip extra to the node's nodeIp, then to an empty string.
            binding.startIp.text = ip ?: nodeInfo?.nodeIp ?: ""
            binding.startPort.text = port ?: ""
            binding.startProtocol.text = protocol ?: ""

            // A non-zero AppState timestamp becomes the base, so the elapsed time counts from that
            // instant on the elapsedRealtime clock. Zero starts from now, so the first tick shows
            // 00:00:00.
            binding.startTime.base = if(AppState.instance.timestamp == 0L) {
                SystemClock.elapsedRealtime()
            } else AppState.instance.timestamp
            binding.startTime.start()

            binding.startTime.visibility = View.VISIBLE

            startTime = System.currentTimeMillis()
        } else {
            binding.startTime.visibility = View.GONE
            binding.stopTime.visibility = View.VISIBLE

            binding.startLayout.visibility = View.GONE
            binding.stopLayout.visibility = View.VISIBLE

            val extras = this.intent.extras
            if(extras != null) {
                // These hold the caller's strings, which are empty when start was called without
                // endTime or endData.
                binding.stopTime.text = extras.getString("endTime")
                binding.stopData.text = extras.getString("endData")
            }

            binding.stopIp.text = ip ?: nodeInfo?.nodeIp ?: ""
        }
        loadNativeAd()

    }

    @SuppressLint("SetTextI18n")
    override fun bindListeners() {
        binding.closeButton.setOnClickListener(this::onCloseClick)
        // Any rating change clears first_rate_start. After 300 ms, posted on the rate bar's view,
        // it opens the store page and hides the rate layout.
        binding.stopRateBar.setOnRatingChangeListener { _ ->
            PrefsStore.putBoolean("first_rate_start", false)
            binding.stopRateBar.postDelayed({
                val goToMarket = Intent(Intent.ACTION_VIEW)
                goToMarket.data = Uri.parse("market://details?id=com.code.cardvpn")
                // Fall back to the store web page when no market app can open the link
                if (goToMarket.resolveActivity(applicationContext.packageManager) == null) {
                    goToMarket.data = Uri.parse("https://play.google.com/store/apps/details?id=com.code.cardvpn")
                }
                startActivity(goToMarket)
                binding.stopRateLayout.visibility = View.GONE
            }, 300)
        }

        binding.startTime.setOnChronometerTickListener { chronometer ->
            val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
            // The UTC zone keeps the device offset out of the elapsed value; 3,725,000 ms formats
            // as 01:02:05. HH is hour of day, so 90,000,000 ms (25 h) shows 01:00:00.
            val df: DateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            val date = Date(elapsedMillis)
            val time = df.format(date)
            binding.startTime.text = time

            if(spaceTime == -1L) return@setOnChronometerTickListener

            // Example: spaceTime 1500 and elapsedMillis 10,000 give (1500 + 10,000) / 1000 = 11,
            // shown as "11 sec ago".
            binding.startReceived.text = "${(spaceTime + elapsedMillis)/1000} sec ago"
        }

        // The test button gets a listener only in the status-2 layout, where it is shown.
        if(AppState.instance.statusCode == 2) {
            binding.startTest.setOnClickListener(this::openMeasure)
        }
    }

    /**
     * Passes AdmobController's ip, or an empty string when it is null. Finishes this screen, then
     * tries the location-22 interstitial with this activity as host.
     */
    private fun openMeasure(view: View) {
        MeasureActivity.start(this, AdmobController.instance.ip ?: "")
        finish()

        showInterstitial22()
    }

    fun loadNativeAd() {
        if (AppState.instance.statusCode == 2) {
            // Logs the four ad counters only when the status code is 2.
            EventTracker.instance.logKeyWithCodes("ad_not_control_card", PrefsStore.getInt("adShowNum"), PrefsStore.getInt("adClickNum"), PrefsStore.getInt("adLocationShowNum16"), PrefsStore.getInt("adLocationClickNum16"))
        }
        // ads!! throws if the list is null. The first location-16 entry decides; with none,
        // nativeAdEnabled keeps its earlier value, false at first.
        for (datum in AppState.instance.ads!!) {
            if (16 == datum.location) {
                nativeAdEnabled = 1 == datum.switch
                break
            }
        }

        if (nativeAdEnabled) {
            // All four counters must be positive, or the ad container is cleared. For each cache,
            // .last is the newest end of the queue, and the link cache is preferred.
            if (PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 && PrefsStore.getInt(
                    "adLocationShowNum16"
                ) > 0 && PrefsStore.getInt("adLocationClickNum16") > 0
            ) {
                // With status code 2, an empty cache triggers loadNativeLink with the node ip;
                // otherwise loadNativeNoLink is used.
                if (AppState.instance.statusCode == 2) {
                    EventTracker.instance.logKey("ad_control_load_card")
                    if (AdmobController.instance.linkNativeAds.size > 0) {
                        AdmobController.instance.linkNativeLocation = 16
                        showNativeAd(AdmobController.instance.linkNativeAds.last, true)
                        return
                    } else if (AdmobController.instance.nativeAds.size > 0) {
                        AdmobController.instance.noLinkNativeLocation = 16
                        showNativeAd(AdmobController.instance.nativeAds.last, false)
                        return
                    } else {
                        AdmobController.instance.loadNativeLink(16, ip)
                        return
                    }
                }
                // Other status codes use the same cache order but load a no-link ad when both
                // caches are empty.
                if (AdmobController.instance.linkNativeAds.size > 0) {
                    AdmobController.instance.linkNativeLocation = 16
                    showNativeAd(AdmobController.instance.linkNativeAds.last, true)
                } else if (AdmobController.instance.nativeAds.size > 0) {
                    AdmobController.instance.noLinkNativeLocation = 16
                    showNativeAd(AdmobController.instance.nativeAds.last, false)
                } else {
                    AdmobController.instance.loadNativeNoLink(16)
                }
                return
            }
            binding.ad.removeAllViews()
            return
        }
        binding.ad.removeAllViews()
    }

    /**
     * A null ad does nothing. Otherwise it reports the show with the matching unit id (the !!
     * throws if that id is null), lowers the location-16 count, binds the ad and refills the
     * caches.
     */
    fun showNativeAd(nativeAd: NativeAd?, isLink: Boolean) {
        if (nativeAd != null) {
            canShowNative = false
            if (isLink) {
                AdmobController.instance.reportAdEvent(
                    "ad_show", 16, (AdmobController.instance
                        .linkNativeAdUnitId)!!
                )
            } else {
                AdmobController.instance.reportAdEvent(
                    "ad_show", 16, (AdmobController.instance
                        .noLinkNativeAdUnitId)!!
                )
            }
            decreaseAdShowCount(16)
            EventTracker.instance.logKeyWithId(
                "ad_show_card", if (isLink) AdmobController.instance
                    .linkNativeAdUnitId!! else (AdmobController.instance
                    .noLinkNativeAdUnitId)!!, true, 16
            )
            // Defaults to 2. Without a break, the last location-16 entry wins, while loadNativeAd
            // takes the first.
            var adKeyState = 2
            for (datum in AppState.instance.ads!!) {
                if (16 == datum.location) {
                    adKeyState = datum.adKeyState
                }
            }
            binding.ad.setNativeAd(nativeAd, adKeyState)
            // Drop the shown ad from its queue and refill the cache
            if (AppState.instance.statusCode == 2) {
                if (isLink) {
                    if (AdmobController.instance.linkNativeAds.size > 0) {
                        AdmobController.instance.linkNativeAds.removeLast()
                    }
                    AdmobController.instance.loadNativeLink(16, ip)
                } else {
                    if (AdmobController.instance.nativeAds.size > 0) {
                        AdmobController.instance.nativeAds.removeLast()
                    }
                    if (AdmobController.instance.linkNativeAds.size <= 0) {
                        AdmobController.instance.loadNativeLink(16, ip)
                    }
                }
            } else if (isLink) {
                if (AdmobController.instance.linkNativeAds.size > 0) {
                    AdmobController.instance.linkNativeAds.removeLast()
                }
                if (AdmobController.instance.nativeAds.size <= 0) {
                    AdmobController.instance.loadNativeNoLink(16)
                }
            } else {
                if (AdmobController.instance.nativeAds.size > 0) {
                    AdmobController.instance.nativeAds.removeLast()
                }
                AdmobController.instance.loadNativeNoLink(16)
            }
        }
    }

    /**
     * Runs regardless of status code. It needs the first location-22 switch to be 1 and all four
     * counters positive, then shows the newest cached ad, or loads a no-link interstitial when
     * both caches are empty. adMode is set to 2 on every path past the checks.
     */
    fun showInterstitial22() {
        var adEnabled = false
        for (ad in AppState.instance.ads!!) {
            if (22 == ad.location) {
                adEnabled = 1 == ad.switch
                break
            }
        }
        if (!adEnabled) return
        if (PrefsStore.getInt("adShowNum") <= 0 || PrefsStore.getInt("adClickNum") <= 0 || PrefsStore.getInt(
                "adLocationShowNum22"
            ) <= 0 || PrefsStore.getInt("adLocationClickNum22") <= 0
        ) return
        // The link interstitial cache (interstitialAds) is tried before the no-link one
        // (linkInterstitialAds), the same order as for native ads.
        if (AdmobController.instance.interstitialAds.size > 0) {
            decreaseAdShowCount(22)
            AdmobController.instance.adMode = 2
            AdmobController.instance.interstitialLocation = 22
            AdmobController.instance.interstitialAds.last.show(this)
        } else if (AdmobController.instance.linkInterstitialAds.size > 0) {
            decreaseAdShowCount(22)
            AdmobController.instance.adMode = 2
            AdmobController.instance.linkInterstitialLocation = 22
            AdmobController.instance.linkInterstitialAds.last.show(this)
        } else {
            AdmobController.instance.adMode = 2
            AdmobController.instance.loadInterstitialNoLink(22)
        }
    }

    /**
     * Same gating and cache order as showInterstitial22, for location 18, but it does nothing
     * unless the status code is 2.
     */
    fun showInterstitial18() {
        if (AppState.instance.statusCode == 2) {
            var adEnabled = false
            for (ad in AppState.instance.ads!!) {
                if (18 == ad.location) {
                    adEnabled = 1 == ad.switch
                    break
                }
            }
            if (adEnabled) {
                if (PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0) {
                    // Unlike the global counters checked above, a non-positive location-18 count
                    // returns early without loading anything.
                    if (PrefsStore.getInt("adLocationShowNum18") <= 0 || PrefsStore.getInt("adLocationClickNum18") <= 0) {
                        return
                    }
                    if (AdmobController.instance.interstitialAds.size > 0) {
                        decreaseAdShowCount(18)
                        AdmobController.instance.adMode = 2
                        AdmobController.instance.interstitialLocation = 18
                        AdmobController.instance.interstitialAds.last.show(this)
                    } else if (AdmobController.instance.linkInterstitialAds.size > 0) {
                        decreaseAdShowCount(18)
                        AdmobController.instance.adMode = 2
                        AdmobController.instance.linkInterstitialLocation = 18
                        AdmobController.instance.linkInterstitialAds.last.show(this)
                    } else {
                        AdmobController.instance.adMode = 2
                        AdmobController.instance.loadInterstitialNoLink(18)
                    }
                }
            }
        }
    }

    /**
     * Finishes first, then tries the location-18 interstitial.
     */
    private fun onCloseClick(view: View) {
        finish()

        showInterstitial18()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key-down is consumed: it finishes and tries the location-18 interstitial. Every
        // other key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            finish()
            showInterstitial18()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in initViews; netSpeedReceiver is one instance created with
        // the activity, so the same object is removed.
        unregisterReceiver(netSpeedReceiver)
    }

    /**
     * Each extra is checked on its own, so one intent may update traffic, finish the screen and
     * toggle the ad together.
     */
    inner class NetSpeedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.hasExtra("netSpeed")) {
                    intent.extras?.let { bundle ->
                        val str = bundle.getString("netSpeed")
                        // Gson returns null for a null string, and a null byteModule leaves the
                        // traffic text unchanged.
                        val byteModule = Gson().fromJson(str, ByteModule::class.java)

                        AppLogger.log("NodeSS -> $byteModule")

                        // Recorded only on the first broadcast in status 2. Example: startTime
                        // 1000 and a broadcast at 3500 give spaceTime 2500.
                        if (AppState.instance.statusCode == 2 && spaceTime == -1L) {
                            spaceTime = System.currentTimeMillis() - startTime

                            AppLogger.log("spaceTime -> $spaceTime")
                        }

                        if(byteModule != null) {
                            binding.startIn.text = byteModule.input
                            binding.startOut.text = byteModule.out
                        }
                    }
                }
                if (it.hasExtra("noNetWork")) {
                    val extras = intent.extras
                    if (extras != null) {
                        val noNetwork = extras.getBoolean("noNetWork")
                        if (noNetwork) {
                            finish()
                        }
                    }
                }
                if (it.hasExtra("showNative")) {
                    val extras = intent.extras
                    if (extras != null) {
                        val showNative = extras.getBoolean("showNative")
                        if (showNative) {
                            if (canShowNative) {
                                // Acts only while this activity is the one CardApp reports as
                                // current. Unlike loadNativeAd, it never starts a load when both
                                // caches are empty.
                                if (this@NodeSSActivity.localClassName == CardApp.instance.currentActivityName) {
                                    if (nativeAdEnabled) {
                                        if (PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt(
                                                "adClickNum"
                                            ) > 0 && PrefsStore.getInt("adLocationShowNum16") > 0 && PrefsStore.getInt(
                                                "adLocationClickNum16"
                                            ) > 0
                                        ) {
                                            if (AdmobController.instance.linkNativeAds.size > 0) {
                                                AdmobController.instance.linkNativeLocation = 16
                                                showNativeAd(
                                                    AdmobController.instance.linkNativeAds.last, true
                                                )
                                            } else if (AdmobController.instance.nativeAds.size > 0) {
                                                AdmobController.instance.noLinkNativeLocation = 16
                                                showNativeAd(
                                                    AdmobController.instance.nativeAds.last, false
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (it.hasExtra("clickNative")) {
                    val extras = intent.extras
                    if (extras != null) {
                        val clickNative = extras.getBoolean("clickNative")
                        if (clickNative) {
                            if (this@NodeSSActivity.localClassName == CardApp.instance.currentActivityName) {
                                // INVISIBLE hides the ad but keeps its space in the layout.
                                binding.ad.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    private val netSpeedReceiver = NetSpeedReceiver()
}
