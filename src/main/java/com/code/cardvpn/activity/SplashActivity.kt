/*
 * Runs the splash screen. On a cold start it asks the presenter for an access token and, on
 * success, requests product config and the ad list. Once both report back it preloads ads and
 * tries a location-11 interstitial, then shows either the first-run protocol card or the main
 * screen. On a hot start, reached through start(), it skips the token request and after two
 * seconds tries a location-17 interstitial while opening the main screen. Navigation can come from
 * several callbacks and timers, so the shared handler and the running flag ensure that only one of
 * them opens the next screen.
 */
package com.code.cardvpn.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.lifecycle.lifecycleScope
import ui.binding.SplashBinding
import callback.AccessTokenCallback
import callback.AdCloseCallback
import callback.AdListCallback
import callback.AdLoadCallback
import com.code.cardvpn.R
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker
import com.google.android.gms.ads.interstitial.InterstitialAd
import appinfo.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import presenter.AdLoaderContract
import splash.SplashPresenter
import splash.SplashPresenterImpl
import util.AppLogger
import util.DeviceInfo
import util.PrefsStore

class SplashActivity : BaseActivity<SplashBinding, Any, SplashPresenter>(), AdLoaderContract, AccessTokenCallback {
    /**
     * Built with no looper argument, so posted tasks run on the thread that created the activity.
     * Every timer here goes through this one handler, so removeCallbacksAndMessages(null) cancels
     * all of them at once.
     */
    val handler = Handler()
    var running = true
        private set
    private var hotSplash = false
    /**
     * Set only by loadSplashInterstitial from the first location-11 ad entry, and read later by
     * showCardAd11. It stays false if no such entry exists or that method never ran.
     */
    private var ad11Enabled = false
    /**
     * Counts completed presenter requests from onSuccess; onAdReady acts once it reaches 2.
     */
    private var readyCount = 0

    companion object {
        /**
         * Entry point for a hot splash; the extra set here is what initViews reads to choose the
         * hot path.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SplashActivity::class.java).apply {
                putExtra("hot_splash", true)
            })
        }
    }

    override fun createBinding(): SplashBinding = SplashBinding.inflate(LayoutInflater.from(this))
    override fun createPresenter(): SplashPresenter = SplashPresenterImpl()

    override fun initViews() {
        val admob = AdmobController.getInstance().also { it.lifecycleOwner = this }
        // Only a hot launch carries the extra, so a cold launch leaves hotSplash false and does
        // not reset the shared AppState and AdmobController flags.
        if (intent.hasExtra("hot_splash")) {
            hotSplash = intent.getBooleanExtra("hot_splash", false)
            AppState.getInstance().isLoaded = false
            admob.isFullScreenShown = false
            admob.isRewardGranted = false
        }

        if (!hotSplash) {
            // The token result arrives in onSuccess or onFailure on this activity, which starts
            // the rest of the cold-start chain.
            presenter?.requestAccessToken(false, this)
            if (PrefsStore.getBoolean("first_start", true)) {
                val t1 = getString(R.string.splash_privacy_text1)
                val t2 = getString(R.string.splash_privacy_text2)
                val t3 = getString(R.string.splash_privacy_text3)
                val t4 = getString(R.string.splash_privacy_text4)
                // Spans are placed by character offsets into the joined text: t2 links to the
                // service page and t4 to the privacy page, while t1 and t3 stay plain. For
                // example, with t1 of 10 chars and t2 of 8, the first link covers offsets 10 to
                // 18.
                val builder = SpannableStringBuilder.valueOf(t1 + t2 + t3 + t4)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) { WebActivity.start(this@SplashActivity, AppInfo.URL_SERVICE) }
                    override fun updateDrawState(ds: TextPaint) { super.updateDrawState(ds); ds.color = resources.getColor(R.color.white); ds.isUnderlineText = true }
                }, t1.length, t1.length + t2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) { EventTracker.getInstance().logKey("app_privacy_policy_card"); WebActivity.start(this@SplashActivity, AppInfo.URL_PRIVACY) }
                    override fun updateDrawState(ds: TextPaint) { super.updateDrawState(ds); ds.color = resources.getColor(R.color.white); ds.isUnderlineText = true }
                }, t1.length + t2.length + t3.length, t1.length + t2.length + t3.length + t4.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.privacyText.text = builder
                // ClickableSpan receives taps only with LinkMovementMethod set; the transparent
                // highlight hides the press background.
                binding.privacyText.movementMethod = LinkMovementMethod.getInstance()
                binding.privacyText.highlightColor = Color.TRANSPARENT
            }
        }
        binding.lottieView.setAnimation("splash_card.json")
        binding.lottieView.setImageAssetsFolder("splash_card")
        binding.lottieView.playAnimation()
    }

    /**
     * Cold-start safety net posted for 10 s. If token, config or ad callbacks never lead anywhere,
     * this still shows the protocol card on first start or opens the main screen.
     */
    private val fallback: () -> Unit = {
        if (PrefsStore.getBoolean("first_start", true)) showProtocolCard() else goToMain()
    }

    /**
     * The GA id is read on the IO dispatcher so the lookup stays off the main thread, and the
     * result is handed to the presenter back on Main.
     */
    private fun firstLog() {
        lifecycleScope.launch(Dispatchers.IO) {
            val gaId = DeviceInfo.gaId()
            lifecycleScope.launch(Dispatchers.Main) { presenter?.logGaId(gaId, this@SplashActivity) }
        }
    }

    override fun bindListeners() {
        // Both timers go through handler, so goToMain, showProtocolCard paths and onDestroy can
        // cancel them.
        if (hotSplash) handler.postDelayed({ showHotInterstitial() }, 2000L)
        else handler.postDelayed(fallback, 10000L)
        binding.closeButton.setOnClickListener { onSkipClicked(it) }
        binding.button.setOnClickListener { onStartClicked(it) }
    }

    private fun onSkipClicked(view: View) {
        EventTracker.getInstance().logCode(0)
        finish()
    }

    private fun onStartClicked(view: View) {
        EventTracker.getInstance().logCode(1)
        // Disabled first so a second tap cannot start MainActivity twice.
        binding.button.isEnabled = false
        // Clearing first_start makes later launches skip the protocol card and lets
        // loadSplashInterstitial and onFailure navigate straight to main.
        PrefsStore.putBoolean("first_start", false)
        binding.guideImage.clearAnimation()
        goToMain()
    }

    private fun goToMain() {
        // Clearing running makes onSuccess and ad callbacks ignore further events. Removing
        // callbacks cancels the pending timer.
        running = false
        handler.removeCallbacksAndMessages(null)
        launchMain(false)
        showCardAd11()
    }

    /**
     * goToMain passes false; the hot-splash paths use the default true.
     */
    fun launchMain(reload: Boolean? = true) {
        MainActivity.start(this, reload)
        finish()
    }

    fun showHotInterstitial() {
        var hasAd = false
        // Only the first entry for location 17 decides
        for (ad in AppState.getInstance().ads!!) {
            if (ad.location == 17) {
                if (ad.switch == 1) hasAd = true
                break
            }
        }
        // Without an enabled location-17 entry, the hot splash just opens main.
        if (!hasAd) { launchMain(); return }
        // Every ad path in this class requires all four counters, global and per location, to be
        // positive.
        if (!(PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                    PrefsStore.getInt("adLocationShowNum17") > 0 && PrefsStore.getInt("adLocationClickNum17") > 0)) {
            launchMain(); return
        }
        val ctrl = AdmobController.getInstance()
        when {
            // The cached interstitialAds queue is tried before linkInterstitialAds, and each
            // branch shows its last element. The mode becomes 2 only when statusCode is 2,
            // otherwise 1. Main is started before show() is called on this activity.
            ctrl.interstitialAds.size > 0 -> {
                decreaseAdShowCount(17)
                ctrl.adMode = if (AppState.getInstance().statusCode != 2) 1 else 2
                ctrl.interstitialLocation = 17
                launchMain()
                EventTracker.getInstance().logKeyWithId("ad_show_card", ctrl.linkInterstitialAdUnitId!!, false, 17)
                ctrl.interstitialAds.last.show(this)
                AppLogger.log("mInsertLink hot cache")
                return
            }
            ctrl.linkInterstitialAds.size > 0 -> {
                decreaseAdShowCount(17)
                ctrl.adMode = if (AppState.getInstance().statusCode != 2) 1 else 2
                ctrl.linkInterstitialLocation = 17
                launchMain()
                EventTracker.getInstance().logKeyWithId("ad_show_card", ctrl.noLinkInterstitialAdUnitId!!, false, 17)
                ctrl.linkInterstitialAds.last.show(this)
                AppLogger.log("mInsertNotLink hot cache")
                return
            }
            else -> {
                // With nothing cached, a load is started for later use and main opens without
                // waiting for it.
                if (AppState.getInstance().statusCode == 2) { ctrl.adMode = 2; AppLogger.log("mInsertLink hot load"); ctrl.loadInterstitialLink(17) }
                else { ctrl.adMode = 1; AppLogger.log("mInsertNotLink hot load"); ctrl.loadInterstitialNoLink(17) }
                launchMain()
                return
            }
        }
    }

    /**
     * The first loop loads at most one native ad, for the first list entry at location 15 or 20
     * that passes the gate. The second loop loads at most one no-link interstitial, for the first
     * of 11, 14, 17 or 21 in list order. For example, with entries ordered 21 then 11 and both
     * enabled, only 21 is loaded.
     */
    fun preloadAds() {
        for (ad in AppState.getInstance().ads!!) {
            if (ad.location == 15 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum15") > 0 && PrefsStore.getInt("adLocationClickNum15") > 0) {
                AdmobController.getInstance().loadNativeNoLink(15, true); break
            }
            if (ad.location == 20 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum20") > 0 && PrefsStore.getInt("adLocationClickNum20") > 0) {
                AdmobController.getInstance().loadNativeNoLink(20, true); break
            }
        }
        for (ad in AppState.getInstance().ads!!) {
            if (ad.location == 11 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum11") > 0 && PrefsStore.getInt("adLocationClickNum11") > 0) {
                AdmobController.getInstance().adMode = 1; AdmobController.getInstance().loadInterstitialNoLink(11); return
            }
            if (ad.location == 14 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum14") > 0 && PrefsStore.getInt("adLocationClickNum14") > 0) {
                AdmobController.getInstance().adMode = 1; AdmobController.getInstance().loadInterstitialNoLink(14); return
            }
            if (ad.location == 17 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum17") > 0 && PrefsStore.getInt("adLocationClickNum17") > 0) {
                AdmobController.getInstance().adMode = 1; AdmobController.getInstance().loadInterstitialNoLink(17); return
            }
            if (ad.location == 21 && ad.switch == 1 &&
                PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum21") > 0 && PrefsStore.getInt("adLocationClickNum21") > 0) {
                AdmobController.getInstance().adMode = 1; AdmobController.getInstance().loadInterstitialNoLink(21); return
            }
        }
    }

    fun showProtocolCard() {
        // Overwritten on every call, so it records the last time the card was shown.
        PrefsStore.putLong("first_install_time", System.currentTimeMillis())
        binding.lottieView.visibility = View.GONE
        binding.bottomLayout.visibility = View.GONE
        binding.firstLayout.visibility = View.VISIBLE
        // Moves the guide image 10 px diagonally and back every 500 ms, endlessly, until
        // onStartClicked clears the animation.
        val anim = TranslateAnimation(0f, 10f, 0f, 10f).apply {
            duration = 500L
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        binding.guideImage.startAnimation(anim)
        EventTracker.getInstance().logKey("app_protocol_card")
    }

    /**
     * Codes 1 and 2 each finish by calling onAdReady, and the default branch issues both requests,
     * so only that branch, or separate 1 and 2 calls, can bring readyCount to 2. The failure
     * callbacks are empty, so a failed request leaves navigation to the 10 s fallback.
     */
    override fun onSuccess(code: Int, retryCode: Int) {
        if (!running) return
        when (code) {
            3 -> presenter?.attachListener(NoOpAdListenerA(), this)
            1 -> presenter?.loadAds(false, object : AdListCallback {
                override fun onListLoaded() { onAdReady() }
                override fun onListFailed() {}
            }, this)
            2 -> presenter?.loadProductConfig(false, object : AdCloseCallback {
                override fun onClosed() { onAdReady() }
                override fun onCloseFailed() {}
            }, this)
            4 -> firstLog()
            else -> {
                presenter?.attachListener(NoOpAdListenerB(), this)
                presenter?.loadProductConfig(false, object : AdCloseCallback {
                    override fun onClosed() { onAdReady() }
                    override fun onCloseFailed() {}
                }, this)
                presenter?.loadAds(false, object : AdListCallback {
                    override fun onListLoaded() { onAdReady() }
                    override fun onListFailed() {}
                }, this)
                if (PrefsStore.getBoolean("first_user_start", true)) firstLog()
                // The flag is set false right after logEnd, so this event is logged once per
                // stored preference state.
                if (PrefsStore.getBoolean("first_install_by_firebase", true)) {
                    EventTracker.getInstance().logEnd()
                    PrefsStore.putBoolean("first_install_by_firebase", false)
                }
            }
        }
    }

    // Continues only after both presenter requests have reported back
    fun onAdReady() {
        readyCount++
        if (readyCount >= 2) {
            preloadAds()
            loadSplashInterstitial()
        }
    }

    fun loadSplashInterstitial() {
        // Only the first location-11 entry is used; a later duplicate is ignored.
        for (ad in AppState.getInstance().ads!!) {
            if (ad.location == 11) { ad11Enabled = ad.switch == 1; break }
        }
        // When the ad is off or a counter is zero, navigation happens at once. On first start the
        // protocol card is shown, unless already visible, and the fallback timer is cancelled so
        // it cannot fire again. Otherwise main opens if nothing has navigated yet.
        if (!ad11Enabled ||
            !(PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                    PrefsStore.getInt("adLocationShowNum11") > 0 && PrefsStore.getInt("adLocationClickNum11") > 0)) {
            if (PrefsStore.getBoolean("first_start", true)) {
                if (binding.firstLayout.visibility != View.VISIBLE) {
                    handler.removeCallbacksAndMessages(null)
                    showProtocolCard()
                }
            } else if (running) {
                goToMain()
            }
            return
        }
        AdmobController.getInstance().apply {
            adMode = 1
            // onFinished and onLoaded can both reach goToMain. The first call clears running, so
            // the second one is skipped. On first start a failed load shows nothing here, and the
            // card waits for the fallback timer.
            loadInterstitialNoLink(11, object : AdLoadCallback<InterstitialAd> {
                override fun onFinished(failed: Boolean) {
                    if (PrefsStore.getBoolean("first_start", true)) {
                        if (!failed && binding.firstLayout.visibility != View.VISIBLE) {
                            handler.removeCallbacksAndMessages(null)
                            showProtocolCard()
                        }
                    } else if (running) {
                        goToMain()
                    }
                }
                override fun onLoaded(ad: InterstitialAd?) {
                    AppLogger.log("splash insert success")
                    if (PrefsStore.getBoolean("first_start", true)) {
                        if (binding.firstLayout.visibility != View.VISIBLE) {
                            handler.removeCallbacksAndMessages(null)
                            showProtocolCard()
                        }
                    } else if (running) {
                        goToMain()
                    }
                }
            })
        }
    }

    /**
     * Called from goToMain after MainActivity has started. It shows the newest entry of
     * linkInterstitialAds for location 11 only if one is already cached; nothing is loaded here.
     */
    fun showCardAd11() {
        if (ad11Enabled &&
            PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
            PrefsStore.getInt("adLocationShowNum11") > 0 && PrefsStore.getInt("adLocationClickNum11") > 0) {
            AdmobController.getInstance().apply {
                if (linkInterstitialAds.size > 0) {
                    this@SplashActivity.decreaseAdShowCount(11)
                    adMode = 1
                    linkInterstitialLocation = 11
                    EventTracker.getInstance().logKeyWithId("ad_show_card", noLinkInterstitialAdUnitId!!, false, 11)
                    linkInterstitialAds.last.show(this@SplashActivity)
                }
            }
        }
    }

    override fun onFailure(code: Int) {
        // On first start a token failure does nothing here, and the 10 s fallback shows the
        // protocol card instead.
        if (!PrefsStore.getBoolean("first_start", true)) goToMain()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once the screen is gone (skip, back or goToMain), neither the pending timer nor a late
        // callback opens anything.
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is swallowed while a hot splash is showing
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (hotSplash) true else super.onKeyDown(keyCode, event)
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
