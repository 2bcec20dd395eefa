/*
 * Shows location fields of the saved default node and a map page built from two of them. initViews
 * reads the node from the "def_node" preference as JSON, shows its flag and title, and asks the
 * presenter for configuration by the node's IP. The presenter answers through
 * onConfigurationLoaded or onFailure; the token callback onSuccess repeats the request on code 6.
 * Leaving by back key or close button either finishes directly or goes through showInsertAd, which
 * finishes after showing or starting to load an interstitial for location 21. A broadcast can turn
 * ads off and close the screen.
 */
package com.code.cardvpn.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import callback.AccessTokenCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.DebouncedClickListener
import com.code.cardvpn.controller.EventTracker
import com.code.cardvpn.module.AdData
import com.code.cardvpn.module.Information
import com.code.cardvpn.module.LocalModule
import com.google.gson.Gson
import ui.binding.LocalBinding
import app.region.ConfigurationPresenter
import app.region.ConfigurationPresenterImpl
import app.region.ConfigurationView
import util.AppLogger
import util.DeviceInfo
import util.FlagHelper
import util.PrefsStore

class LocalActivity : BaseActivity<LocalBinding, ConfigurationView, ConfigurationPresenter>(),
    ConfigurationView, AccessTokenCallback {

    /**
     * The two %s slots take news.level and then news.leftSides, filled in by
     * onConfigurationLoaded.
     */
    private val mapUrlFormat = "https://www.google.com/maps/@%s,%s,12z?hl=en"
    /**
     * Node parsed in initViews; onSuccess needs it to repeat the configuration request.
     */
    private var currentInformation: Information? = null
    /**
     * Read from the "connecting" extra that Launcher.start sets. Together with the status code, it
     * decides whether leaving skips showInsertAd.
     */
    private var connecting: Boolean = false
    /**
     * Time of the last accepted back press. Later presses within 1500 ms of it are ignored.
     */
    private var lastBackPressTime: Long = 0
    private val closeReceiver = CloseActivityReceiver()
    /**
     * Once CloseActivityReceiver clears this, showInsertAd goes straight to finish.
     */
    private var adsEnabled: Boolean = true

    /**
     * Finishes this screen when a broadcast with the action registered in initViews carries a true
     * "closeNodeLocal" extra. An absent or false extra is ignored.
     */
    inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra("closeNodeLocal")) {
                val extras = intent.extras
                if (extras != null && extras.getBoolean("closeNodeLocal")) {
                    setAdsEnabled(false)
                    finish()
                }
            }
        }
    }

    override fun createBinding(): LocalBinding {
        return LocalBinding.inflate(LayoutInflater.from(this))
    }

    override fun createPresenter(): ConfigurationPresenter {
        return ConfigurationPresenterImpl()
    }

    fun setAdsEnabled(enabled: Boolean) {
        this.adsEnabled = enabled
    }

    /**
     * Fills the text views from response.news and loads the map for its first two values. When
     * news is null, nothing changes.
     */
    override fun onConfigurationLoaded(response: LocalModule) {
        response.news?.let { news ->
            binding.latText.text = news.level
            binding.lngText.text = news.leftSides
            binding.cityText.text = news.urTown
            binding.regionText.text = news.dryLand
            binding.countryText.text = news.nationalityCode
            // Example: level "51.5" and leftSides "-0.1" give a path ending in
            // "@51.5,-0.1,12z?hl=en".
            val mapUrl = String.format(mapUrlFormat, news.level, news.leftSides)
            binding.webView.loadUrl(mapUrl)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in initViews.
        unregisterReceiver(closeReceiver)
    }

    /**
     * Consumes every back key down. A press less than 1500 ms after the last accepted one does
     * nothing; for example, presses at 10000 and 11500 are accepted but one at 11000 is not. An
     * accepted press finishes directly when launched as connecting and the status code is not 2,
     * and otherwise goes through showInsertAd.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressTime >= 1500) {
                lastBackPressTime = currentTime
                if (this.connecting && AppState.getInstance().statusCode != 2) {
                    finish()
                } else {
                    showInsertAd()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSuccess(code: Int, retryCode: Int) {
        // Only code 6 re-requests, and it needs the saved node for its IP.
        if (code == 6 && currentInformation != null) {
            presenter?.requestConfiguration(currentInformation!!.nodeIp, this)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        // Registered here and unregistered in onDestroy. The receiver reacts only to this action.
        registerReceiver(closeReceiver, IntentFilter("com.openVPN.card:close"))

        connecting = intent.getBooleanExtra("connecting", false)

        // currentNode may be null. The node block below and onSuccess both check for that.
        val defNodeJson = PrefsStore.getString("def_node")
        val currentNode = Gson().fromJson(defNodeJson, Information::class.java)
        currentInformation = currentNode

        // The WebView runs JavaScript, skips the cache and hides zoom controls, and
        // LocalWebViewClient keeps link navigation inside this view.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.builtInZoomControls = false
        binding.webView.settings.setSupportZoom(false)
        binding.webView.settings.displayZoomControls = false
        binding.webView.settings.defaultTextEncodingName = "utf-8"
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        binding.webView.webViewClient = LocalWebViewClient()
        binding.webView.setScrollContainer(false)
        binding.webView.isVerticalScrollBarEnabled = false

        if (currentNode != null) {
            Glide.with(this)
                .load(FlagHelper.getFlagUrl(currentNode.enReadyDefinition))
                .apply(RequestOptions().circleCrop())
                .into(binding.nodeImage)
            // The title prefers nodeTitle.en and falls back to enReadyDefinition when either
            // nodeTitle or its en value is null.
            val title = if (currentNode.nodeTitle != null) {
                currentNode.nodeTitle?.en ?: currentNode.enReadyDefinition
            } else {
                currentNode.enReadyDefinition
            }
            binding.nodeNameText.text = title
            // The answer arrives in onConfigurationLoaded or onFailure. No request is sent when no
            // node was saved.
            presenter?.requestConfiguration(currentNode.nodeIp, this)
        }
    }

    override fun bindListeners() {
        // Uses the same exit rule as the back key, but without the 1500 ms window.
        binding.closeButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                if (isConnecting() && AppState.getInstance().statusCode != 2) {
                    finish()
                } else {
                    showInsertAd()
                }
            }
        })

        binding.webLayoutImage.setOnClickListener { view ->
            onEmptyClick(view)
        }
    }

    override fun onFailure(code: Int) {
        // Every failure code only shows a toast and leaves the shown fields as they were.
        DeviceInfo.showToast("Unknow Error please try again")
    }

    private fun onEmptyClick(view: View) {
    }

    /**
     * Shows a cached interstitial for ad location 21 when allowed, otherwise starts loading one.
     * The activity is finished in every case.
     */
    fun showInsertAd() {
        val appState = AppState.getInstance()
        val adList: List<AdData> = appState.ads!!
        val adData = adList.firstOrNull { it.location == 21 }
        val isSwitchOn = adData?.switch == 1

        // All four stored counters must be above zero, ads must still be enabled, and the
        // location-21 entry must have switch 1. A missing entry counts as off.
        if (adsEnabled && isSwitchOn
            && PrefsStore.getInt("adShowNum") > 0
            && PrefsStore.getInt("adClickNum") > 0
            && PrefsStore.getInt("adLocationShowNum21") > 0
            && PrefsStore.getInt("adLocationClickNum21") > 0
        ) {
            val admobController = AdmobController.getInstance()
            val interstitialAds = admobController.interstitialAds
            val connected = AppState.getInstance().statusCode == 2

            // Cached interstitialAds take priority over linkInterstitialAds. Each branch lowers
            // the location-21 show count, sets adMode to 2 when the status code is 2 and to 1
            // otherwise, finishes, logs the show event with that unit id, then shows the last
            // cached ad.
            if (interstitialAds.size > 0) {
                decreaseAdShowCount(21)
                admobController.adMode = if (connected) 2 else 1
                admobController.interstitialLocation = 21
                finish()
                EventTracker.getInstance().logKeyWithId(
                    "ad_show_card",
                    admobController.linkInterstitialAdUnitId!!,
                    false,
                    21
                )
                admobController.interstitialAds.last().show(this)
                AppLogger.log("mInsertLink local cache")
            } else {
                val linkAds = admobController.linkInterstitialAds
                if (linkAds.size > 0) {
                    decreaseAdShowCount(21)
                    admobController.adMode = if (connected) 2 else 1
                    admobController.linkInterstitialLocation = 21
                    finish()
                    EventTracker.getInstance().logKeyWithId(
                        "ad_show_card",
                        admobController.noLinkInterstitialAdUnitId!!,
                        false,
                        21
                    )
                    admobController.linkInterstitialAds.last().show(this)
                    AppLogger.log("mInsertNotLink local cache")
                } else if (AppState.getInstance().statusCode == 2) {
                    admobController.adMode = 2
                    AppLogger.log("mInsertLink local load")
                    admobController.loadInterstitialLink(21)
                    finish()
                } else {
                    admobController.adMode = 1
                    AppLogger.log("mInsertNotLink local load")
                    admobController.loadInterstitialNoLink(21)
                    finish()
                }
            }
        } else {
            finish()
        }
    }

    fun isConnecting(): Boolean {
        return connecting
    }

    /**
     * Starts this screen with the "connecting" extra that initViews reads.
     */
    companion object Launcher {
        fun start(context: Context, isConnecting: Boolean) {
            val intent = Intent(context, LocalActivity::class.java).apply {
                putExtra("connecting", isConnecting)
            }
            context.startActivity(intent)
        }
    }
}
