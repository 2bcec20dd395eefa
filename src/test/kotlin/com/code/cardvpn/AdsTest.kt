/*
 * Runs the app under Robolectric against the stub API server that startApi returns and each test
 * stops in finally. Tests that need altered replies copy the server's data files to a temporary
 * folder, point stubapi.data at it and edit the copies, even while the server runs. Quotas are
 * read back from PrefsStore and server-side ad events through adEvents. Asynchronous answers are
 * awaited with waitFor.
 */
package com.code.cardvpn

import android.os.Looper
import androidx.activity.ComponentActivity
import callback.AccessTokenCallback
import callback.AdCloseCallback
import callback.AdListCallback
import callback.AdLoadCallback
import com.code.cardvpn.activity.MainActivity
import com.code.cardvpn.activity.SplashActivity
import com.code.cardvpn.controller.AdmobController
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import splash.SplashPresenterImpl
import stubapi.ApiServer
import util.DeviceInfo
import util.PrefsStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Ads: the daily quotas BasePresenter stores, the gate they form, and a show and a click through AdmobController. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * This test's temporary data folder, deleted by clearData; null when the server's own data is
     * used.
     */
    private var data: Path? = null

    /** Also after each test, so later tests do not meet this one's queued ads. */
    @Before
    @After
    fun reset() {
        resetAppState()
        // AdmobController is a singleton, so its owner, queues, loading flags and mode outlive a
        // test unless reset here.
        with(AdmobController.instance) {
            lifecycleOwner = null
            listOf(nativeAds, linkNativeAds).forEach { it.clear() }
            listOf(interstitialAds, linkInterstitialAds).forEach { it.clear() }
            interstitialLinkLoading = false; interstitialNoLinkLoading = false
            nativeLinkLoading = false; nativeNoLinkLoading = false
            adMode = 1
        }
    }

    @After
    fun clearData() {
        System.clearProperty("stubapi.data")
        data?.toFile()?.deleteRecursively()
    }

    /** The stub server's data copied to a folder the test may change. */
    private fun dataCopy(): Path {
        // Stored in data at once, so clearData deletes the folder even if copying fails halfway.
        val dir = Files.createTempDirectory("stubdata").also { data = it }
        // Files are copied flat by name from a path relative to the working directory. A missing
        // folder makes listFiles null, and the !! then throws.
        File("stubs/stubapi/data").listFiles()!!.forEach { Files.copy(it.toPath(), dir.resolve(it.name)) }
        System.setProperty("stubapi.data", dir.toString())
        return dir
    }

    private fun startSplash(): SplashActivity {
        PrefsStore.putBoolean("first_start", false)
        // Dropping earlier started intents means peekNextStartedActivity reports only what this
        // splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * The intent is peeked, not consumed, so repeated polls keep seeing it.
     */
    private fun startedMain(splash: SplashActivity) =
        shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    @Test
    fun dailyLimitsAreStoredOncePerDay() {
        val product = dataCopy().resolve("product.json")
        val original = Files.readString(product)
        // Zero show limit, no click limit at all.
        Files.writeString(product, original.replace("Figure\": 30", "Figure\": 0").replace(Regex("\"userQuotidianGreatest[^,]*,"), ""))
        val api = startApi()
        try {
            // The presenter's view type is Any, so a bare ComponentActivity serves as both view
            // and LifecycleOwner.
            val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val presenter = SplashPresenterImpl().apply { attach(owner) }
            var answers = 0
            // expect(n) polls until the n-th answer has come in, so each step waits for its own
            // reply.
            val expect = { n: Int -> waitFor(stepMs = 0) { answers == n } }
            presenter.requestAccessToken(false, object : AccessTokenCallback {
                override fun onSuccess(code: Int, retryCode: Int) { answers++ }
                override fun onFailure(code: Int) {}
            })
            expect(1)
            val config = object : AdCloseCallback {
                override fun onClosed() { answers++ }
                override fun onCloseFailed() {}
            }
            PrefsStore.putInt("adShowNum", 4)
            PrefsStore.putInt("adClickNum", 2)
            presenter.loadProductConfig(false, config, null)
            expect(2)
            // With a show figure of 0 and no click entry, both counters keep their seeded 4 and 2.
            assertEquals(listOf(4, 2), listOf(PrefsStore.getInt("adShowNum"), PrefsStore.getInt("adClickNum")))

            Files.writeString(product, original)
            // With the file restored, this load stores today's limits, 30 shows and 5 clicks.
            presenter.loadProductConfig(false, config, null)
            expect(3)
            assertEquals(listOf(30, 5), listOf(PrefsStore.getInt("adShowNum"), PrefsStore.getInt("adClickNum")))
            // Lowered to 29, the count survives another load the same day, so the limits are
            // stored once per day.
            PrefsStore.putInt("adShowNum", 29)
            presenter.loadProductConfig(false, config, null)
            expect(4)
            assertEquals(29, PrefsStore.getInt("adShowNum"))

            val ads = object : AdListCallback {
                override fun onListLoaded() { answers++ }
                override fun onListFailed() {}
            }
            // The ad-list load stores per-location quotas, here 10 shows and 3 clicks for location
            // 11.
            presenter.loadAds(false, ads, null)
            expect(5)
            assertEquals(listOf(10, 3), listOf(PrefsStore.getInt("adLocationShowNum11"), PrefsStore.getInt("adLocationClickNum11")))
            // A second list load the same day keeps the zeroed count, as with the product limits.
            PrefsStore.putInt("adLocationShowNum11", 0)
            presenter.loadAds(false, ads, null)
            expect(6)
            assertEquals(0, PrefsStore.getInt("adLocationShowNum11"))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            api.stop()
        }
    }

    @Test
    fun splashWithoutAdGoesToMain() {
        val adsFile = dataCopy().resolve("ads.json")
        val original = Files.readString(adsFile)
        val api = startApi()
        try {
            // Location 11 switched off in the ad list; then switched on but its quota used up today.
            Files.writeString(adsFile, original.replaceFirst("\"switch\": 1", "\"switch\": 0"))
            var splash = startSplash()
            waitFor(stepMs = 0) { startedMain(splash) }

            Files.writeString(adsFile, original)
            // adLocationShowNum11 counts down per show (10 to 9 in the next test), so 0 means none
            // left. Today's date under adLocationShowClickNum marks these counters as today's.
            PrefsStore.putString("adLocationShowClickNum", DeviceInfo.today)
            PrefsStore.putInt("adLocationShowNum11", 0)
            PrefsStore.putInt("adLocationClickNum11", 3)
            splash = startSplash()
            // No clock moves, so the 10 s fallback cannot be what leaves the splash.
            waitFor(stepMs = 0) { startedMain(splash) }
            // Idling the main looper runs pending tasks, so a late ad callback would show up in
            // the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(adEvents(api).any { it.first == "ad_show" || it.third == 11 })
            // The daily show count stays at 30 because nothing was shown.
            assertEquals(30, PrefsStore.getInt("adShowNum"))
        } finally {
            api.stop()
        }
    }

    @Test
    fun splashShowsInterstitialAndNativeClickCounts() {
        val api = startApi()
        try {
            val splash = startSplash()
            val unit = "cardvpn/interstitial/11"
            // Waits up to 20 s for both the move to MainActivity and the server's record of the
            // location-11 interstitial being shown.
            waitFor(limitMs = 20000) { startedMain(splash) && Triple("ad_show", unit, 11) in adEvents(api) }
            // One show takes one from both counters: the daily 30 becomes 29, and location 11's 10
            // becomes 9.
            assertEquals(29, PrefsStore.getInt("adShowNum"))
            assertEquals(9, PrefsStore.getInt("adLocationShowNum11"))
            assertTrue(adEvents(api).containsAll(listOf("ad_load", "ad_load_success").map { Triple(it, unit, 11) }))

            // The location-15 native ad preloaded on the splash, shown in its template and tapped.
            val ads = AdmobController.instance.nativeAds
            waitFor { ads.isNotEmpty() }
            val template = TemplateView(splash).apply { setNativeAd(ads.first, 2) }
            template.performClick()
            // The tap lowers the daily click count from 5 to 4 and location 15's count to 2.
            assertEquals(4, PrefsStore.getInt("adClickNum"))
            assertEquals(2, PrefsStore.getInt("adLocationClickNum15"))
            // The click report reaches the server asynchronously, so it is awaited rather than
            // checked at once.
            waitFor { Triple("save_ads_click", "cardvpn/native/15", 15) in adEvents(api) }
        } finally {
            api.stop()
        }
    }

    @Test
    fun aShownInterstitialLeavesItsQueueAndClicksCountWhereTheAdsWereShown() {
        val api = startApi()
        try {
            val splash = startSplash()
            waitFor(limitMs = 20000) { startedMain(splash) }
            val admob = AdmobController.instance
            // Reads the click counts of locations 12, 16, 20 and 22 at the moment it is called.
            val clicks = { listOf(12, 16, 20, 22).map { PrefsStore.getInt("adLocationClickNum$it") } }
            val before = clicks()
            admob.loadNativeLink(16)
            waitFor { admob.linkNativeAds.isNotEmpty() }
            // The location-16 native ad is placed now, so its later click belongs to 16 even
            // though a location-20 load follows.
            val native = TemplateView(splash).apply { setNativeAd(admob.linkNativeAds.last, 2) }

            // Two interstitials queued: the last one shows, as the screens take it, and only it leaves the queue.
            val loaded = mutableListOf<InterstitialAd?>()
            val collect = object : AdLoadCallback<InterstitialAd> {
                override fun onLoaded(ad: InterstitialAd?) { loaded += ad }
                override fun onFinished(failed: Boolean) {}
            }
            admob.loadInterstitialLink(12, collect)
            // Waiting after each load keeps the order, with loaded[0] the first ad.
            waitFor { loaded.size == 1 }
            admob.loadInterstitialLink(12, collect)
            waitFor { loaded.size == 2 }
            admob.adMode = 1
            admob.interstitialAds.last.show(splash)
            // Idling the main looper delivers the show callbacks that take the shown ad off the
            // queue.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(loaded[0]), admob.interstitialAds.toList())

            // Loads for other locations come next; the clicks still count for 16 and 12.
            admob.loadNativeLink(20)
            admob.loadInterstitialLink(22)
            native.performClick()
            loaded[1]!!.fullScreenContentCallback!!.onAdClicked()
            // Locations 12 and 16, where ads were shown, each lose one click; 20 and 22 keep
            // theirs.
            assertEquals(listOf(before[0] - 1, before[1] - 1, before[2], before[3]), clicks())
        } finally {
            api.stop()
        }
    }

    @Test
    fun anEmptyReplyToTheAdValueReportIsLoggedAsAFailure() {
        // A loopback server on a free port that answers every path with 200 and no body.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 tells HttpServer to send no body at all.
        empty.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        try {
            // AppInfo reads cardvpn.api on every request, so the report goes to this server.
            System.setProperty("cardvpn.api", "http://127.0.0.1:${empty.address.port}/")
            // postAdsWorth sends nothing when lifecycleOwner is null, so one is set first.
            AdmobController.instance.lifecycleOwner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            AdmobController.instance.reportAdWorth(AdValue(0, "USD", 0L), true)
            // HttpClient hands the empty 200 reply to onResult as "", yet the log must show code
            // -1.
            waitFor(stepMs = 0) { ShadowLog.getLogs().any { it.msg.contains("adsWorth code=-1") } }
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            empty.stop(0)
        }
    }
}
