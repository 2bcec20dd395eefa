/*
 * Loads Google Mobile Ads native and interstitial ads into in-memory queues and reports each load,
 * show, failure, click and paid value through HttpClient and EventTracker. Each load method first
 * stores its location and checks that location's switch in AppState's ads list. It then raises its
 * loading flag and starts the SDK load. The SDK callbacks clear the flag, add to or remove from
 * the queue, and broadcast to the UI. When a server reply carries one of two codes,
 * requestAdAction fetches a new access token and replays the report. All of this state lives in
 * the one instance handed out by getInstance().
 */
package com.code.cardvpn.controller

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.code.cardvpn.CardApp
import com.code.cardvpn.config.ConfigCodec
import com.code.cardvpn.module.AdValueModule
import com.code.cardvpn.module.Information
import com.code.cardvpn.module.TokenModule
import com.code.cardvpn.module.UserModule
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.gson.Gson
import callback.AdLoadCallback
import http.HttpClient
import http.ResponseCallback
import appinfo.AppInfo
import java.math.BigDecimal
import java.util.Currency
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.AppLogger
import util.DeviceInfo
import util.PrefsStore
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/**
 * Holds four ad queues, each with its own loading flag and location field. Every callback reads
 * those fields when it fires, not the values passed in at load time; a click counts for the
 * location its ad was shown at.
 */
class AdmobController {
    /**
     * Sent as "machineId" by reportAdClick, and only when it is neither null nor an empty string.
     */
    var machineId: String? = null
    /**
     * Set to true by a native click while CardApp.instance.currentActivityName is
     * "activity.MainActivity". Nothing in this class sets it back to false.
     */
    var clickedOnMainActivity: Boolean =
        false

    /**
     * reportAdEvent, reportAdWorth, requestAdAction and reportAdClick do nothing while this is
     * null. It is also the owner handed to each HttpClient call. reportAdWorth launches its
     * request in this owner's lifecycleScope.
     */
    var lifecycleOwner: LifecycleOwner? =
        null

    /**
     * Added to the ad-worth payload under "ip" only when it is non-null.
     */
    var ip: String? = null

    /**
     * Built on the first load, then reused for every native and interstitial load.
     */
    val adRequest: AdRequest by lazy {
        AdRequest.Builder().build()
    }

    /**
     * A null id makes loadNativeNoLink stop after the switch check without raising
     * nativeNoLinkLoading, so a later call can try again.
     */
    var noLinkNativeAdUnitId: String? = ""

    /**
     * Used by loadNativeLink. reportAdWorth also sends it as "advKey" for native paid events, and
     * sends "" when it is null.
     */
    var linkNativeAdUnitId: String? = ""

    /**
     * Used by loadInterstitialNoLink. A null id skips the load without raising
     * interstitialNoLinkLoading.
     */
    var noLinkInterstitialAdUnitId: String? = ""

    /**
     * Used by loadInterstitialLink. reportAdWorth also sends it as "advKey" for interstitial paid
     * events.
     */
    var linkInterstitialAdUnitId: String? = ""

    /**
     * Filled by loadNativeNoLink only while it is empty, so loads in this class keep at most one
     * ad here. A failed load removes the head.
     */
    var nativeAds: LinkedList<NativeAd> = LinkedList()

    /**
     * Holds the last location accepted by loadNativeNoLink, and -1 before the first one. The
     * load's callbacks read it when they fire.
     */
    var noLinkNativeLocation: Int? =
        -1

    /**
     * Filled by loadNativeLink only while it is empty. A failed load removes the head.
     */
    var linkNativeAds: LinkedList<NativeAd> = LinkedList()

    /**
     * Holds the last location accepted by loadNativeLink. Its callbacks and the location-16
     * failure check read this field.
     */
    var linkNativeLocation: Int? =
        -1

    /**
     * Filled by loadInterstitialNoLink, which appends every loaded ad. An ad leaves the queue when
     * it shows or fails to show. A failed load removes the head.
     */
    var linkInterstitialAds: LinkedList<InterstitialAd> = LinkedList()

    /**
     * Location field of loadInterstitialNoLink. That method's load, show, click and failure
     * reports all read it.
     */
    var linkInterstitialLocation: Int? =
        -1

    /**
     * Filled by loadInterstitialLink with every loaded ad. The shown ad, or one that fails to
     * show, is removed.
     */
    var interstitialAds: LinkedList<InterstitialAd> = LinkedList()

    /**
     * Location field of loadInterstitialLink, read by its callbacks and by the reload it starts
     * when an ad shows.
     */
    var interstitialLocation: Int? =
        -1

    private var stringQueue = LinkedList<String>()

    /**
     * Set to true by a native click at location 16 or 20. This class never reads it or sets it
     * back to false.
     */
    var isRewardGranted: Boolean =
        false

    /**
     * Chooses the reload after an interstitial shows. A no-link show loads a link interstitial
     * when this is 2; a link show loads a no-link one when this is 1. Any other value reloads the
     * same kind.
     */
    var adMode: Int = 1

    /**
     * Set to true, together with CardApp.instance.adShowing, when an interstitial is clicked.
     * Nothing here clears either flag.
     */
    var isFullScreenShown: Boolean =
        false

    /**
     * Raised just before InterstitialAd.load in loadInterstitialLink and cleared in its success or
     * failure callback. While it is true, further calls return before touching
     * interstitialLocation.
     */
    var interstitialLinkLoading: Boolean =
        false

    /**
     * Load flag of loadInterstitialNoLink. It is cleared by that load's onAdLoaded or
     * onAdFailedToLoad.
     */
    var interstitialNoLinkLoading: Boolean =
        false

    /**
     * Load flag of loadNativeLink. It is cleared by forNativeAd or onAdFailedToLoad.
     */
    var nativeLinkLoading: Boolean = false

    /**
     * Load flag of loadNativeNoLink. If neither callback ever fires, it stays true and the method
     * loads nothing more.
     */
    var nativeNoLinkLoading: Boolean = false

    val gson: Gson = Gson()

    /**
     * Every server reply is passed through decode before Gson parses it, and the token request
     * body is built with encode.
     */
    val aesCipher: ConfigCodec = ConfigCodec()

    /**
     * Read once, when the singleton is built. The "zone" fields keep that country even if the
     * device locale changes later. reportAdWorth reads the locale again on each call.
     */
    private val locale: Locale = CardApp.instance.resources.configuration.locale

    /**
     * Starts one no-link native load for location. The loaded ad lands in nativeAds, and a
     * "showNative" broadcast tells listeners an ad is ready. isTest is not read.
     */
    fun loadNativeNoLink(
        location: Int,
        isTest: Boolean? = false
    ) {
        // A call made while a load is pending is dropped whole, so the pending load's location
        // field is not overwritten.
        if (!nativeNoLinkLoading) {
            // Stored before the switch check. A location whose switch is off still replaces the
            // value that the listener of an ad loaded earlier reads on its next impression or
            // click.
            noLinkNativeLocation = location
            // The first ad entry for this location decides whether it is enabled
            val isAd: Boolean = AppState.getInstance().ads!!.firstOrNull {
                it.location == noLinkNativeLocation
            }?.switch == 1
            // When no entry matches, the switch comparison is null == 1, which is false, so an
            // unknown location loads nothing. A null ads list throws at the !! above.
            if (!isAd) return
            // The loading flag is raised only inside this block. A null unit id therefore leaves
            // the method able to run again on the next call.
            noLinkNativeAdUnitId?.let {
                // Request start time. The failure path hands it to logFailure with the error.
                val currentTime = System.currentTimeMillis()
                // The builder only wires callbacks here. Nothing is requested until loadAd is
                // called below.
                val adLoader = AdLoader.Builder(CardApp.instance, it)
                    .forNativeAd { nativeAd: NativeAd ->
                        nativeNoLinkLoading = false
                        // A second ad arriving while one is still queued is passed over: it is not
                        // queued.
                        if (nativeAds.size <= 0) {
                            nativeAds.add(nativeAd)
                        }
                        // Listeners for the "com.openVPN.card:speed" action get showNative=true
                        // once an ad has arrived. Clicks send clickNative=true on the same action.
                        val intent = Intent()
                        intent.action = "com.openVPN.card:speed"
                        intent.putExtra("showNative", true)
                        CardApp.instance.sendBroadcast(intent)
                        reportAdEvent(
                            "ad_load_success",
                            noLinkNativeLocation!!,
                            it
                        )
                    }
                    .withAdListener(object : AdListener() {
                        // The location this ad was shown at: each screen sets
                        // noLinkNativeLocation just before its show, so a later load's
                        // location does not take the click.
                        private var shownLocation = noLinkNativeLocation

                        // The ad was loaded earlier. This updates shownLocation to whatever
                        // location the field holds when the impression is recorded, which replaces
                        // the value captured when the listener was built.
                        override fun onAdImpression() {
                            shownLocation = noLinkNativeLocation
                        }

                        // The flag is cleared first, so the next call can retry even though the
                        // reporting below throws when the location is null.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            nativeNoLinkLoading = false
                            // A failed load brings no ad, so this removes whichever ad was already
                            // at the head of the queue.
                            if (nativeAds.size > 0) {
                                nativeAds.remove()
                            }
                            // Keeps the code and at most the first 50 characters of the message.
                            // For example, code 0 with a 120-character message yields "code:
                            // 0,msg: " followed by characters 0 to 49.
                            val errorMsg =
                                "code: " + adError.code + ",msg: " + if (adError.message.length > 50) adError.message.subSequence(
                                    0,
                                    50
                                ) else adError.message
                            AppLogger.log("notlink --- $adError")
                            reportAdEvent(
                                "ad_load_failed",
                                noLinkNativeLocation!!,
                                it,
                                errorMsg
                            )
                            // The true argument matches the other failure logs in this class.
                            // currentTime is the time taken when this load began.
                            EventTracker.getInstance().logFailure(
                                it, true, noLinkNativeLocation!!, currentTime, errorMsg
                            )
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            val intent = Intent()
                            intent.action = "com.openVPN.card:speed"
                            intent.putExtra("clickNative", true)
                            CardApp.instance.sendBroadcast(intent)
                            // The activity is matched by its name string, so a renamed or moved
                            // activity class would no longer set clickedOnMainActivity.
                            if ("activity.MainActivity" == CardApp.instance.currentActivityName) {
                                clickedOnMainActivity = true
                            }
                            // Clicks at locations 16 and 20 mark the app state as loaded and
                            // active and set isRewardGranted.
                            if (shownLocation == 16 || shownLocation == 20) {
                                AppState.getInstance().isLoaded = true
                                AppState.getInstance().isHotLaunch = true
                                isRewardGranted = true
                            }
                            // Each click lowers two persisted counters by one: a global one, and
                            // one keyed by location. For example, a click at location 16 lowers
                            // "adClickNum" and "adLocationClickNum16".
                            val times = PrefsStore.getInt("adClickNum") - 1
                            PrefsStore.putInt("adClickNum", times)
                            val locationTimes = PrefsStore.getInt("adLocationClickNum$shownLocation") - 1
                            PrefsStore.putInt("adLocationClickNum$shownLocation", locationTimes)
                            // The !! throws if shownLocation is null. The field starts at -1, so
                            // that happens only when a caller has stored null in it.
                            reportAdClick(shownLocation!!, it)
                            EventTracker.getInstance()
                                .logKeyWithId("ad_hit_card", it, false, shownLocation!!)
                            AppLogger.log(" no loadLink click")
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build()
                    )
                    .build()
                // The load event and the tracker request are sent before loadAd, so they are
                // logged even when the load then fails.
                reportAdEvent(
                    "ad_load",
                    noLinkNativeLocation!!,
                    it
                )
                EventTracker.getInstance().logKeyWithId(
                    "ad_request_card", it, true, noLinkNativeLocation!!
                )
                // Raised immediately before loadAd, after all the early returns, so the flag can
                // only be stuck at true if loadAd itself is called.
                nativeNoLinkLoading = true
                adLoader.loadAd(adRequest)
            }
        }
    }

    /**
     * Works like loadNativeNoLink, but with the link unit id, linkNativeAds and
     * linkNativeLocation. It also adds a paid-value listener, a caller callback and a location-16
     * failure event. type is not read.
     */
    fun loadNativeLink(
        location: Int,
        type: String? = null,
        loadCallback: AdLoadCallback<NativeAd>? = null
    ) {
        // While a load is pending, the call is dropped and loadCallback is never invoked for it.
        if (!nativeLinkLoading) {
            linkNativeLocation = location
            // The first ad entry for this location decides whether it is enabled
            val isAd: Boolean = AppState.getInstance().ads!!.firstOrNull {
                it.location == linkNativeLocation
            }?.switch == 1
            if (!isAd) return
            linkNativeAdUnitId?.let {
                val currentTime = System.currentTimeMillis()
                val adLoader = AdLoader.Builder(CardApp.instance, it)
                    .forNativeAd { nativeAd: NativeAd ->
                        nativeLinkLoading = false
                        if (linkNativeAds.size <= 0) {
                            linkNativeAds.add(nativeAd)
                        }
                        // Paid events are reported only while AppState's statusCode is 2. They go
                        // both to the server as a native value and to the Facebook purchase log.
                        nativeAd.setOnPaidEventListener { adValue: AdValue ->
                            if (AppState.getInstance().statusCode == 2) {
                                reportAdWorth(adValue, true)
                                trackAdRevenue(adValue)
                            }
                        }
                        val intent = Intent()
                        intent.action = "com.openVPN.card:speed"
                        intent.putExtra("showNative", true)
                        CardApp.instance.sendBroadcast(intent)
                        // The caller receives the ad from this load even when the queue already
                        // held one and this ad was not added.
                        loadCallback?.onLoaded(nativeAd)
                        reportAdEvent(
                            "ad_load_success",
                            linkNativeLocation!!,
                            it
                        )
                    }
                    .withAdListener(object : AdListener() {
                        // The location this ad was shown at: each screen sets
                        // linkNativeLocation just before its show, so a later load's location does
                        // not take the click.
                        private var shownLocation = linkNativeLocation

                        override fun onAdImpression() {
                            shownLocation = linkNativeLocation
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            nativeLinkLoading = false
                            if (linkNativeAds.size > 0) {
                                linkNativeAds.remove()
                            }
                            val errorMsg =
                                "code: " + adError.code + ",msg: " + if (adError.message.length > 50) adError.message.subSequence(
                                    0,
                                    50
                                ) else adError.message
                            // Only failures at location 16 send the extra "ad_control_load_fail"
                            // event, with the error text as its last field.
                            if (linkNativeLocation == 16) {
                                EventTracker.getInstance().logKeyWithCodes(
                                    "ad_control_load_fail",
                                    null,
                                    null,
                                    null,
                                    null,
                                    errorMsg
                                )
                            }
                            AppLogger.log("link --- $adError")
                            // The true argument marks the failure path. Interstitial dismissals
                            // call onFinished(false).
                            loadCallback?.onFinished(true)
                            reportAdEvent(
                                "ad_load_failed",
                                linkNativeLocation!!,
                                it,
                                errorMsg
                            )
                            EventTracker.getInstance().logFailure(
                                it, true, linkNativeLocation!!, currentTime, errorMsg
                            )
                        }

                        // Same click handling as the no-link native listener, counted against
                        // shownLocation.
                        override fun onAdClicked() {
                            super.onAdClicked()
                            val intent = Intent()
                            intent.action = "com.openVPN.card:speed"
                            intent.putExtra("clickNative", true)
                            CardApp.instance.sendBroadcast(intent)
                            if ("activity.MainActivity" == CardApp.instance.currentActivityName) {
                                clickedOnMainActivity = true
                            }
                            // The same location 16 and 20 rule as the no-link listener: AppState
                            // is marked loaded and hot-launched, and isRewardGranted becomes true.
                            if (shownLocation == 16 || shownLocation == 20) {
                                AppState.getInstance().isLoaded = true
                                AppState.getInstance().isHotLaunch = true
                                isRewardGranted = true
                            }
                            val times = PrefsStore.getInt("adClickNum") - 1
                            PrefsStore.putInt("adClickNum", times)
                            val locationTime = PrefsStore.getInt("adLocationClickNum$shownLocation") - 1
                            PrefsStore.putInt("adLocationClickNum$shownLocation", locationTime)
                            reportAdClick(shownLocation!!, it)
                            EventTracker.getInstance()
                                .logKeyWithId("ad_hit_card", it, false, shownLocation!!)
                            AppLogger.log(" no loadLink click1")
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build()
                    )
                    .build()
                // Reported before the load starts, so one "ad_load" event is sent per accepted
                // request.
                reportAdEvent(
                    "ad_load",
                    linkNativeLocation!!,
                    it
                )
                EventTracker.getInstance().logKeyWithId(
                    "ad_request_card",
                    it,
                    true,
                    linkNativeLocation!!
                )
                // No load starts unless the switch check and the null-id check have both passed.
                nativeLinkLoading = true
                adLoader.loadAd(adRequest)
            }
        }
    }

    /**
     * Loads an interstitial with noLinkInterstitialAdUnitId. It uses linkInterstitialLocation as
     * its location field and linkInterstitialAds as its queue, and is guarded by
     * interstitialNoLinkLoading.
     */
    fun loadInterstitialNoLink(
        location: Int,
        loadCallback: AdLoadCallback<InterstitialAd>? = null
    ) {
        if (!interstitialNoLinkLoading) {
            // Stored before the switch check. Shown ads and reloads of this kind all read this
            // shared field.
            linkInterstitialLocation = location
            // The first ad entry for this location decides whether it is enabled
            val isAd: Boolean = AppState.getInstance().ads!!.firstOrNull {
                it.location == linkInterstitialLocation
            }?.switch == 1
            // An off or missing switch returns before loadCallback is called, so the caller gets
            // neither onLoaded nor onFinished.
            if (!isAd) return
            noLinkInterstitialAdUnitId?.let {
                // Start time for the logFailure call if this load fails.
                val time = System.currentTimeMillis()
                reportAdEvent(
                    "ad_load",
                    linkInterstitialLocation!!,
                    it
                )
                EventTracker.getInstance().logKeyWithId(
                    "ad_request_card", it, false, linkInterstitialLocation!!
                )
                // Raised only after the two reports, right before the SDK call. The success and
                // failure callbacks both lower it.
                interstitialNoLinkLoading = true
                // The ad is loaded against the application context. Showing it later needs an
                // Activity from the caller.
                InterstitialAd.load(CardApp.instance, it, adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        interstitialNoLinkLoading = false
                        // Interstitials are appended without a size check, so several can be
                        // queued. Whichever one shows is the one removed.
                        linkInterstitialAds.add(ad)
                        // The queue's last element is the ad appended just above, so the caller
                        // receives this load's ad.
                        loadCallback?.onLoaded(linkInterstitialAds.last)
                        // Each ad gets its own callback, which captures the ad and removes that
                        // exact ad from the queue.
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            // The location this ad was shown at, kept for its click whatever a
                            // later load writes to linkInterstitialLocation.
                            private var shownLocation = linkInterstitialLocation

                            override fun onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent()
                                shownLocation = linkInterstitialLocation
                                // The shown ad is taken out of the queue, and a new load starts at
                                // once so the next show has an ad ready.
                                if (linkInterstitialAds.size > 0) {
                                    linkInterstitialAds.remove(ad)
                                }
                                // Example: with adMode 2 and interstitialAds empty, a link
                                // interstitial loads for the same location; if that queue is not
                                // empty, nothing is loaded. With any other mode, this kind is
                                // reloaded, and that call returns at once if a load is already
                                // pending.
                                if (adMode == 2) {
                                    if (interstitialAds.size <= 0) {
                                        loadInterstitialLink(linkInterstitialLocation!!)
                                    }
                                } else {
                                    loadInterstitialNoLink(linkInterstitialLocation!!)
                                }
                                // Sent after the reload call, so a reload's "ad_load" event goes
                                // out before this show's "ad_show".
                                reportAdEvent(
                                    "ad_show",
                                    linkInterstitialLocation!!, it
                                )
                            }

                            // The ad is removed, but no reload starts here. The next show attempt
                            // depends on an ad already queued or on a new load call.
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                // A failed show drops this ad from the queue so it is not offered
                                // again.
                                if (linkInterstitialAds.size > 0) {
                                    linkInterstitialAds.remove(ad)
                                }
                            }

                            // Counters and reports use the location stored at show time, not the
                            // value linkInterstitialLocation holds now.
                            override fun onAdClicked() {
                                super.onAdClicked()
                                val times = PrefsStore.getInt("adClickNum") - 1
                                PrefsStore.putInt("adClickNum", times)
                                val locationTimes =
                                    PrefsStore.getInt("adLocationClickNum$shownLocation") - 1
                                PrefsStore.putInt(
                                    "adLocationClickNum$shownLocation",
                                    locationTimes
                                )
                                reportAdClick(shownLocation!!, it)
                                EventTracker.getInstance().logKeyWithId(
                                    "ad_hit_card", it, false, shownLocation!!
                                )
                                // Both flags are set on a click only. Showing or dismissing the ad
                                // does not change them.
                                isFullScreenShown = true
                                CardApp.instance.adShowing = true
                            }

                            // False means the ad was shown and then closed. Load failures pass
                            // true instead.
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                loadCallback?.onFinished(false)
                            }
                        }
                        // Reported after the full-screen callback is attached, so the ad is ready
                        // to show when this event is sent.
                        reportAdEvent(
                            "ad_load_success", linkInterstitialLocation!!, it
                        )
                    }

                    // A failed load has no ad, so this removes the oldest ad still queued, if any.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        interstitialNoLinkLoading = false
                        if (linkInterstitialAds.size > 0) {
                            linkInterstitialAds.remove()
                        }
                        // Same error format as the native loads: the code plus at most 50
                        // characters of the message.
                        val errMsg = "code: " + adError.code + ",msg: " + if (adError.message.length > 50) adError.message.subSequence(
                            0,
                            50
                        ) else adError.message
                        // The caller is told about the failure before the reporting below, which
                        // can throw on a null location.
                        loadCallback?.onFinished(true)
                        AppLogger.log("insertnotLink --- $adError")
                        reportAdEvent(
                            "ad_load_failed", linkInterstitialLocation!!, it, errMsg
                        )
                        EventTracker.getInstance().logFailure(
                            it, true, linkInterstitialLocation!!, time, errMsg
                        )
                    }
                })
            }
        }
    }

    /**
     * Loads a link interstitial. It uses linkInterstitialAdUnitId, fills interstitialAds and is
     * guarded by interstitialLinkLoading.
     */
    fun loadInterstitialLink(
        location: Int,
        loadCallback: AdLoadCallback<InterstitialAd>? = null
    ) {
        // While a link load is pending, the call is ignored and interstitialLocation keeps its
        // current value.
        if (!interstitialLinkLoading) {
            interstitialLocation = location
            // The first ad entry for this location decides whether it is enabled
            val isAd: Boolean = AppState.getInstance().ads!!.firstOrNull { ad ->
                ad.location == interstitialLocation
            }?.switch == 1
            // The switch is checked only after interstitialLocation has been stored.
            if (!isAd) return
            linkInterstitialAdUnitId?.let {
                val currentTime = System.currentTimeMillis()
                reportAdEvent("ad_load", interstitialLocation!!, it)
                EventTracker.getInstance().logKeyWithId(
                    "ad_request_card", it, false, interstitialLocation!!
                )
                // Set after both reports. Every callback below resets it to false, whether the
                // load succeeded or failed.
                interstitialLinkLoading = true
                InterstitialAd.load(CardApp.instance, it, adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        interstitialLinkLoading = false
                        // Appended without any size limit, so several link interstitials can wait
                        // in the queue.
                        interstitialAds.add(ad)
                        // Paid events are reported as non-native while statusCode is 2.
                        // reportAdWorth then looks up the format at location 12.
                        ad.setOnPaidEventListener { adValue: AdValue ->
                            if (AppState.getInstance().statusCode == 2) {
                                reportAdWorth(adValue, false)
                                trackAdRevenue(adValue)
                            }
                        }
                        // The last element of the queue is this load's ad.
                        loadCallback?.onLoaded(interstitialAds.last)
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            // The location this ad was shown at, kept for its click whatever a
                            // later load writes to interstitialLocation.
                            private var shownLocation = interstitialLocation

                            override fun onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent()
                                // Replaces the location captured at load time with the one current
                                // at show time, before the reload below.
                                shownLocation = interstitialLocation
                                if (interstitialAds.size > 0) {
                                    interstitialAds.remove(ad)
                                }
                                // Example: with adMode 1 and linkInterstitialAds empty, a no-link
                                // interstitial loads at the same location. Any other mode reloads
                                // a link interstitial.
                                if (adMode == 1) {
                                    if (linkInterstitialAds.size <= 0) {
                                        loadInterstitialNoLink(interstitialLocation!!)
                                    }
                                } else {
                                    loadInterstitialLink(interstitialLocation!!)
                                }
                                // The show is reported after the reload request, under the
                                // location current at this moment.
                                reportAdEvent("ad_show", interstitialLocation!!, it)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                // Removing the ad that failed to show keeps it from being offered
                                // again.
                                if (interstitialAds.size > 0) {
                                    interstitialAds.remove(ad)
                                }
                            }

                            // Same persisted counter updates as the other click handlers, keyed by
                            // shownLocation.
                            override fun onAdClicked() {
                                super.onAdClicked()
                                val times = PrefsStore.getInt("adClickNum") - 1
                                PrefsStore.putInt("adClickNum", times)
                                val locationTimes =
                                    PrefsStore.getInt("adLocationClickNum$shownLocation") - 1
                                PrefsStore.putInt(
                                    "adLocationClickNum$shownLocation", locationTimes
                                )
                                reportAdClick(shownLocation!!, it)
                                EventTracker.getInstance().logKeyWithId(
                                    "ad_hit_card", it, false, shownLocation!!
                                )
                                // These flags mark that the user left through the ad. This class
                                // does not clear them.
                                isFullScreenShown = true
                                CardApp.instance.adShowing = true
                            }

                            // False marks a normal close. The failure path passes true.
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                loadCallback?.onFinished(false)
                            }
                        }
                        reportAdEvent(
                            "ad_load_success", interstitialLocation!!, it
                        )
                    }

                    // The flag is cleared first, so a retry can start even if the code below
                    // throws.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        interstitialLinkLoading = false
                        // Removes the head of interstitialAds. That is an older ad, since a failed
                        // load produces none.
                        if (interstitialAds.size > 0) {
                            interstitialAds.remove()
                        }
                        val errorMsg = "code: " + adError.code + ",msg: " + if (adError.message.length > 50) adError.message.subSequence(
                            0,
                            50
                        ) else adError.message
                        // The caller learns of the failure before the events are sent.
                        loadCallback?.onFinished(true)
                        AppLogger.log("insertLink --- $adError")
                        reportAdEvent(
                            "ad_load_failed", interstitialLocation!!, it, errorMsg
                        )
                        EventTracker.getInstance().logFailure(
                            it, true, interstitialLocation!!, currentTime, errorMsg
                        )
                    }
                })
            }
        }
    }

    /**
     * Sends one ad event through postLog. The location is matched against AppState's ads list to
     * attach that entry's id, title and location. The call does nothing while lifecycleOwner is
     * null.
     */
    fun reportAdEvent(
        title: String,
        location: Int,
        id: String,
        errorMsg: String? = null
    ) {
        lifecycleOwner?.let {
            // "hardWareId" and "andUid" both carry the device id, and "iosUuid" is always an empty
            // string.
            val params: HashMap<String, Any> = HashMap()
            params.put("happeningTitle", title)
            params.put("mobilephoneNum", AppInfo.getAppId())
            params.put("hardWareId", DeviceInfo.getDeviceId())
            params.put("andUid", DeviceInfo.getDeviceId())
            params.put("iosUuid", "")
            // Uses the locale captured when the instance was built.
            params.put("zone", locale.country)
            params.put("advertiseKey", id)
            // The first entry with the same location wins. Without a match, plates, name and
            // adslie are left out. A null ads list throws here.
            val adInfo = AppState.getInstance().ads!!.find { ad ->
                location == ad.location
            }
            if (adInfo != null) {
                params.put("plates", adInfo.advertisingId)
                params.put("name", adInfo.title)
                params.put("adslie", adInfo.location)
            }
            // The failure cause is attached only to "ad_load_failed" events that come with a
            // message.
            if ("ad_load_failed" == title && errorMsg != null) {
                params.put("loseCause", errorMsg)
            }
            HttpClient.getInstance().postLog(
                params,
                it,
                object : ResponseCallback<String> {
                    // A reply that parses to null is skipped silently. A 200 reply also needs no
                    // further action.
                    override fun onResult(result: String) {
                        gson.fromJson(
                            aesCipher.decode(result),
                            UserModule::class.java
                        )?.let { model ->
                            when (model.ship) {
                                // The retry below sends no errorMsg, so a replayed
                                // "ad_load_failed" event carries no loseCause. Each repeat of
                                // these codes starts another token request, and nothing here
                                // limits how many.
                                200 -> {
                                }
                                // Refresh the access token, then retry
                                40017, 40023 -> requestAdAction(
                                    2,
                                    null,
                                    title,
                                    location,
                                    id
                                )
                                else -> EventTracker.getInstance().logKeyWithUrl(
                                    "m_request_fail_card",
                                    "/system/openapi/app/edition1.0/subscriber/log",
                                    model.ship,
                                    model.explain
                                )
                            }
                        }
                    }

                    // Transport errors are only logged. The event is not sent again.
                    override fun onError(code: Int, msg: String) {
                        EventTracker.getInstance().logKeyWithUrl(
                            "m_request_fail_card", "/system/openapi/app/edition1.0/subscriber/log", code, msg
                        )
                    }
                },
                false
            )
        }
    }

    /**
     * Posts the paid value of a link ad. The ad unit id and the format looked up at location 16
     * for native or 12 for interstitial are added. It is skipped when localAssignee is 1 or
     * lifecycleOwner is null.
     */
    fun reportAdWorth(
        adValue: AdValue?,
        isNative: Boolean
    ) {
        // let is inline, so this return leaves reportAdWorth itself, not just the lambda.
        AppState.getInstance().dataInfo?.let { data ->
            data.localAssignee?.let { local ->
                if (local == 1) return
            }
        }
        lifecycleOwner?.let { owner ->
            val hashMap = HashMap<String, Any>()
            ip?.let { address ->
                hashMap.put("ip", address)
            }
            // The id chosen here is the unit id in the field now, which can differ from the id the
            // ad was loaded with if the field has changed since.
            hashMap.put("advKey", if (isNative) linkNativeAdUnitId ?: "" else linkInterstitialAdUnitId ?: "")
            // return@run stops at the first matching entry. For example, with isNative true the
            // first entry with location 16 supplies "advertFormat"; if none matches, the key is
            // absent.
            run {
                AppState.getInstance().ads!!.forEach {
                    if (it.location == if (isNative) 16 else 12) {
                        hashMap.put("advertFormat", it.pattern)
                        return@run
                    }
                }
            }
            // Reads the locale at call time, unlike the cached locale used for "zone".
            hashMap.put("commonwealth", CardApp.instance.resources.configuration.locale.country)
            hashMap.put("hardWareId", DeviceInfo.getDeviceId())
            hashMap.put("mobilephoneNum", AppInfo.getAppId())
            // With a null value the map is built but never sent.
            if (adValue != null) {
                // Values are sent as strings. For example, valueMicros 2500 becomes "2500", which
                // is 0.0025 in the given currency.
                hashMap.put("coin", adValue.currencyCode)
                hashMap.put("precisionType", adValue.precisionType.toString())
                hashMap.put("advertisingValue", adValue.valueMicros.toString())
                // Runs on the IO dispatcher within the owner's lifecycleScope, so it is cancelled
                // when that lifecycle is destroyed.
                owner.lifecycleScope.launch(Dispatchers.IO) {
                    HttpClient.getInstance().postAdsWorth(
                        hashMap,
                        lifecycleOwner,
                        object : ResponseCallback<String> {
                            override fun onResult(result: String) {
                                // An empty or undecodable reply parses to null and is logged as
                                // a failure (code -1) instead of throwing.
                                val adValueModel: AdValueModule? =
                                    gson.fromJson(
                                        aesCipher.decode(
                                            result
                                        ),
                                        AdValueModule::class.java
                                    )
                                // A null model falls to the else branch and is logged with code
                                // -1.
                                when (adValueModel?.ship) {
                                    200 -> {
                                    }

                                    // Refresh the access token, then retry
                                    40017, 40023 -> requestAdAction(
                                        1,
                                        adValue,
                                        isNative = isNative
                                    )

                                    else -> EventTracker.getInstance()
                                        .logKeyWithUrl(
                                            "m_request_fail_card",
                                            "/internet/pop/handset/versions1/IPAddress/adsWorth",
                                            adValueModel?.ship ?: -1,
                                            adValueModel?.gloss
                                        )
                                }
                            }

                            // Network errors are logged with the code and message HttpClient
                            // supplies.
                            override fun onError(code: Int, msg: String) {
                                EventTracker.getInstance().logKeyWithUrl(
                                    "m_request_fail_card",
                                    "/internet/pop/handset/versions1/IPAddress/adsWorth",
                                    code,
                                    msg
                                )
                            }
                        },
                        false
                    )
                }
            }
        }
    }

    // type: 1 = ad value report, 2 = ad event report, 3 = ad click report
    fun requestAdAction(
        type: Int,
        adValue: AdValue? = null,
        eventType: String? = null,
        location: Int? = -1,
        adKey: String? = null,
        isNative: Boolean? = false
    ) {
        // The token request body holds the package name, app id, device id and current time as
        // JSON, passed through aesCipher.encode.
        lifecycleOwner?.let {
            val paramsToken = HashMap<String, Any>()
            paramsToken.put("packageName", CardApp.instance.packageName)
            paramsToken.put("appId", AppInfo.getAppId())
            paramsToken.put("deviceId", DeviceInfo.getDeviceId())
            paramsToken.put("timeStamp", System.currentTimeMillis())
            val json = aesCipher.encode(gson.toJson(paramsToken))
            var requestBody: RequestBody? = null
            // If encode returns null, requestBody stays null and is passed to postAccessToken as
            // null.
            json?.let { parameter ->
                requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), parameter)
            }
            HttpClient.getInstance().postAccessToken(
                requestBody,
                it,
                object : ResponseCallback<String> {
                    // Only state 200 stores the new token and replays the report. Any other state
                    // is logged and the report is dropped.
                    override fun onResult(result: String) {
                        gson.fromJson(
                            aesCipher.decode(result),
                            TokenModule::class.java
                        )?.let { model ->
                            if (model.state == 200) {
                                // The token is stored before the replay, so the replayed request
                                // can send it.
                                AppState.getInstance().token = model.news?.secretKey
                                when (type) {
                                    // Each type needs its own arguments, and a missing one throws
                                    // at !!. Type 1 needs adValue and isNative; type 2 needs
                                    // eventType, location and adKey; type 3 needs location and
                                    // adKey. Any other type only refreshes the token.
                                    1 -> reportAdWorth(adValue!!, isNative!!)

                                    2 -> reportAdEvent(eventType!!, location!!, adKey!!)

                                    3 -> reportAdClick(location!!, adKey!!)
                                }
                            } else {
                                EventTracker.getInstance().logKeyWithUrl(
                                    "m_request_fail_card",
                                    "/system/opensite/app/versions1.0/accessToken",
                                    model.state,
                                    model.gloss
                                )
                            }
                        }
                    }

                    // A failed token request is logged, and the report that started it is not sent
                    // again.
                    override fun onError(code: Int, msg: String) {
                        EventTracker.getInstance().logKeyWithUrl(
                            "m_request_fail_card", "/system/opensite/app/versions1.0/accessToken", code, msg
                        )
                    }
                },
                false
            )
        }
    }

    /**
     * type is the ad location, and it is matched against AppState's ads list as in reportAdEvent.
     * The title is fixed as "save_ads_click".
     */
    fun reportAdClick(type: Int, id: String) {
        lifecycleOwner?.let {
            val hashMap = HashMap<String, Any>()
            hashMap.put("happeningTitle", "save_ads_click")
            hashMap.put("mobilephoneNum", AppInfo.getAppId())
            hashMap.put("hardWareId", DeviceInfo.getDeviceId())
            hashMap.put("andUid", DeviceInfo.getDeviceId())
            hashMap.put("iosUuid", "")
            // The takeIf drops the empty string as well as null.
            machineId?.takeIf { id ->
                id != ""
            }?.let { id ->
                hashMap.put("machineId", id)
            }
            hashMap.put("zone", locale.country)
            // "packingId" is the stored node's evidenceId, or -1L when the stored string is null
            // or parses to null.
            val info = PrefsStore.getString("def_node")
            val node = gson.fromJson(info, Information::class.java)
            hashMap.put("packingId", node?.evidenceId ?: -1L)
            hashMap.put("advertiseKey", id)
            // The first entry whose location equals type supplies plates, name and adslie. A null
            // ads list throws.
            val adInfo = AppState.getInstance().ads!!.find { ad ->
                type == ad.location
            }
            if (adInfo != null) {
                hashMap.put("plates", adInfo.advertisingId)
                hashMap.put("name", adInfo.title)
                hashMap.put("adslie", adInfo.location)
            }
            HttpClient.getInstance().postLog(hashMap, it, object : ResponseCallback<String> {
                override fun onResult(result: String) {
                    gson.fromJson(
                        aesCipher.decode(result),
                        UserModule::class.java
                    )?.let { userModel ->
                        when (userModel.ship) {
                            200 -> {
                            }
                            // Refresh the access token, then retry
                            40017, 40023 -> requestAdAction(
                                3,
                                null,
                                null,
                                type,
                                id
                            )

                            else -> EventTracker.getInstance().logKeyWithUrl(
                                "m_request_fail_card",
                                "/system/openapi/app/edition1.0/subscriber/log",
                                userModel.ship,
                                userModel.explain
                            )
                        }
                    }
                }

                // Logged only. The click is not sent again.
                override fun onError(code: Int, msg: String) {
                    EventTracker.getInstance().logKeyWithUrl(
                        "m_request_fail_card", "/system/openapi/app/edition1.0/subscriber/log", code, msg
                    )
                }
            }, false)
        }
    }

    /**
     * Logs the paid value to the Facebook App Events logger as a purchase. It runs whether or not
     * lifecycleOwner is set, but is skipped when localAssignee is 1.
     */
    fun trackAdRevenue(adValue: AdValue) {
        AppState.getInstance().dataInfo?.let { data ->
            data.localAssignee?.let { local ->
                if (local == 1) return
            }
        }
        // valueMicros is divided by one million. For example, 2500 becomes 0.0025, and dividing by
        // a power of ten always ends. Currency.getInstance throws IllegalArgumentException for a
        // currency code it does not recognize.
        AppEventsLogger
            .newLogger(CardApp.instance)
            .logPurchase(
                BigDecimal(adValue.valueMicros).divide(BigDecimal(1000000.0)),
                Currency.getInstance(adValue.currencyCode)
            )
    }


    /**
     * A single shared instance is created on first use. All queues, flags and locations are shared
     * through it.
     */
    companion object {
        private var mInstance: AdmobController? =
            null

        private fun getOrCreate(): AdmobController? {
            if (mInstance == null) {
                mInstance = AdmobController()
            }
            return mInstance
        }

        /** The property form of getInstance(); the JVM name keeps it apart from that method. */
        @get:JvmName("instance")
        val instance: AdmobController
            get() = getInstance()

        /**
         * Locks on the companion object, so two threads asking at once still get the same
         * instance.
         */
        @Synchronized
        fun getInstance(): AdmobController {
            return getOrCreate()!!
        }
    }
}
