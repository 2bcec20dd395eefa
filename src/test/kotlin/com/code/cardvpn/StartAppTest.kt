/*
 * Opens SplashActivity on a fresh ApiServer, waits for the first-start card and prints each
 * visible text on the screen. It then checks from the request log that accessToken was the first
 * request, and that the config, ad and node listings followed. It resets AppState and stops the
 * server itself, because it does not extend ApiTest.
 */
package com.code.cardvpn

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.code.cardvpn.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app from its launcher activity on the stub API server and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun launcherShowsTheProtocolCard() {
        resetAppState()
        val api = startApi()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val card = splash.findViewById<View>(R.id.splash_first)
            waitFor { card.visibility == View.VISIBLE }
            println("First screen (${splash.javaClass.simpleName}):")
            printTexts(splash.window.decorView)
            val paths = api.log("requests").map { it.split(" ")[1].substringAfterLast('/') }
            assertEquals("accessToken", paths.first())
            assertTrue(paths.containsAll(listOf("productconfig", "adlisting", "getlisting")))
        } finally {
            api.stop()
        }
    }

    private fun printTexts(view: View) {
        // A hidden view skips its whole subtree, so only texts that are actually on screen are
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
