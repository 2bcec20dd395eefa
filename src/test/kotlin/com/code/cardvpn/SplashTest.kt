/*
 * Drives SplashActivity through a first start, later starts, an unreachable API, an early close
 * and a hot start from a restarted activity, and checks which activities it launches.
 * nextStartedActivity removes each intent it returns, so startedOf drains them all into started
 * and then finds the latest start of a given class. setUp clears AdmobController's interstitial
 * state, and ApiTest resets AppState and starts a fresh server, so neither ads nor flags carry
 * over from one test to the next.
 */
package com.code.cardvpn

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import appinfo.AppInfo
import com.code.cardvpn.activity.MainActivity
import com.code.cardvpn.activity.SplashActivity
import com.code.cardvpn.activity.WebActivity
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.PrefsStore
import java.net.ServerSocket
import java.time.Duration

/** CardApp and the splash screen, cold and hot, on the stub API server. */
@RunWith(RobolectricTestRunner::class)
class SplashTest : ApiTest() {
    private val started = mutableListOf<Intent>()

    @Before
    fun setUp() {
        // AdmobController.instance outlives each test, so its loading flag and cached
        // interstitials are cleared before every run.
        with(AdmobController.instance) {
            interstitialNoLinkLoading = false
            linkInterstitialAds.clear()
            interstitialAds.clear()
        }
    }

    /** The last start of an activity of class cls so far; waitFor(stepMs = 0) keeps the 10 s fallback from running. */
    private fun startedOf(cls: Class<*>): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) started += app.nextStartedActivity ?: break
        return started.lastOrNull { it.component?.className == cls.name }
    }

    private fun splash(intent: Intent? = null) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /**
     * Reduces each log line to "<last path segment> <fourth field>", for example "productconfig
     * 200", from the space-separated fields 1 and 3.
     */
    private fun requests() = api.log("requests").map { line ->
        line.split(" ").let { it[1].substringAfterLast('/') + " " + it[3] }
    }

    @Test
    fun firstStartShowsTheCardWhoseLinksAndStartButtonOpenTheirScreens() {
        val splash = splash()
        val card = splash.findViewById<View>(R.id.splash_first)
        // preloadAds' location-11 load blocks loadSplashInterstitial's, so the 10 s timer shows the card.
        waitFor { card.visibility == View.VISIBLE && !PrefsStore.getBoolean("first_user_start", true) }
        assertEquals(1, api.log("gaId").size)
        assertTrue(requests().containsAll(listOf("productconfig 200", "adlisting 200", "getlisting 200")))

        val text = splash.findViewById<TextView>(R.id.splash_privacy).text as Spanned
        // The spans are sorted by their start in the text, so links[1] is the second link, the one
        // over splash_privacy_text4.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        val privacy = links[1]
        assertEquals(splash.getString(R.string.splash_privacy_text4),
            text.subSequence(text.getSpanStart(privacy), text.getSpanEnd(privacy)).toString())
        // Calling onClick directly runs the span's handler without a touch event.
        privacy.onClick(splash.findViewById(R.id.splash_privacy))
        assertEquals(AppInfo.URL_PRIVACY, startedOf(WebActivity::class.java)!!.getStringExtra("url"))

        splash.findViewById<View>(R.id.splash_btn).performClick()
        assertFalse(PrefsStore.getBoolean("first_start", true))
        assertTrue(startedOf(MainActivity::class.java) != null && splash.isFinishing)
    }

    @Test
    fun withTheApiDownTheSplashStillMovesOn() {
        // Binding port 0 and closing the socket at once yields a port with no listener, so every
        // API call fails to connect.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("cardvpn.api", "http://127.0.0.1:$closed/")
        // First start: the token failure is ignored, the 10 s fallback shows the card.
        val first = splash()
        val card = first.findViewById<View>(R.id.splash_first)
        // Gives about half a second of real time with the looper drained but its clock not moved.
        // The card must stay hidden here, because only the 10 s fallback shows it.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNotEquals(View.VISIBLE, card.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, card.visibility)
        // Later start: the token failure goes to MainActivity.
        PrefsStore.putBoolean("first_start", false)
        splash()
        waitFor(stepMs = 0) { startedOf(MainActivity::class.java) != null }
    }

    @Test
    fun aLaterStartSkippedAtOnceOpensNothingAfterwards() {
        PrefsStore.putBoolean("first_start", false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.splash_close).performClick()
        // The activity is destroyed right after the close click, and the clock is then run 11 s.
        // This checks that no timer left behind still opens MainActivity.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(null, startedOf(MainActivity::class.java))
    }

    @Test
    fun hotSplashFromRestartSwallowsBackAndMovesOnAfterTwoSeconds() {
        // isLoaded is set before another activity restarts. The restart is expected to launch
        // SplashActivity with hot_splash, and the hot splash to clear isLoaded.
        AppState.instance.isLoaded = true
        Robolectric.buildActivity(WebActivity::class.java).setup().pause().stop().restart()
        val intent = startedOf(SplashActivity::class.java)!!
        assertTrue(intent.getBooleanExtra("hot_splash", false))
        val hot = splash(intent)
        assertFalse(AppState.instance.isLoaded)
        // Back is swallowed: the activity stays open until the 2 s timer moves on to MainActivity.
        hot.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(hot.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(startedOf(MainActivity::class.java) != null && hot.isFinishing)
    }
}
