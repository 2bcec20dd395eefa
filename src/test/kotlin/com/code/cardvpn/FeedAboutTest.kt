/*
 * Tests FeedActivity against the ApiTest stub server and checks AboutActivity's links into
 * WebActivity. submit fills both fields and clicks the button, returning the same activity, so one
 * instance can go through several attempts. The server's request log is compared call by call to
 * show that a 40017 answer leads to one accessToken call and a retried post.
 */
package com.code.cardvpn

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.code.cardvpn.activity.AboutActivity
import com.code.cardvpn.activity.FeedActivity
import com.code.cardvpn.activity.WebActivity
import com.code.cardvpn.controller.AppState
import appinfo.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** The feedback form against the stub server, and the about rows opening WebActivity. */
@RunWith(RobolectricTestRunner::class)
class FeedAboutTest : ApiTest() {
    private fun FeedActivity.submit(email: String, content: String): FeedActivity {
        findViewById<EditText>(R.id.feed_email).setText(email)
        findViewById<EditText>(R.id.feed_content).setText(content)
        findViewById<View>(R.id.feed_submit).performClick()
        return this
    }

    private fun feed() = Robolectric.buildActivity(FeedActivity::class.java).setup().get()

    @Test
    fun formNeedsAnEmailAndATextAndAFailedPostShowsTheError() {
        val activity = feed()
        // "me@" is rejected as an email before the content is looked at.
        activity.submit("me@", "too slow")
        assertEquals("Please leave your email", ShadowToast.getTextOfLatestToast())
        activity.submit("me@example.com", "")
        assertEquals("Please leave your suggestions and comments", ShadowToast.getTextOfLatestToast())
        // A port bound and released at once has nothing listening, so the post fails without
        // reaching the stub server.
        System.setProperty("cardvpn.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        activity.submit("me@example.com", "too slow")
        waitFor { ShadowToast.getTextOfLatestToast() == "Unknow Error please try again" }
        // A failed post leaves the form open so the user can retry.
        assertFalse(activity.isFinishing)
        // The failing post went to the closed port, so the stub stored nothing.
        assertTrue(api.log("feedback").isEmpty())
    }

    @Test
    fun validFormsReachTheServerAfterAnExpiredTokenIsRenewed() {
        // An unknown token makes the server answer the first post with 40017.
        AppState.instance.token = "expired"
        val first = feed().submit("a@example.com", "too slow")
        waitFor { first.isFinishing }
        assertEquals("Submitted successfully!", ShadowToast.getTextOfLatestToast())
        val second = feed().submit("b@example.com", "works well")
        waitFor { second.isFinishing }
        val calls = api.log("requests").map { it.substringAfterLast("/") }
        // Each entry ends with the call, the HTTP status and the response code; the second form
        // reuses the renewed token.
        assertEquals(listOf("feedback 200 40017", "accessToken 200 200", "feedback 200 200", "feedback 200 200"), calls)
        val store = api.log("feedback")
        assertEquals(2, store.size)
        assertTrue(store[0].contains("\"content\":\"too slow\"") && store[0].contains("\"email\":\"a@example.com\""))
        assertTrue(store[1].contains("\"content\":\"works well\"") && store[1].contains("\"email\":\"b@example.com\""))
    }

    @Test
    fun aboutRowsOpenTheTermsAndPrivacyPagesInWebActivity() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Each click's intent is read back at once, so the two intents stay in click order.
        val opened = listOf(R.id.about_service, R.id.about_privacy).map {
            about.findViewById<View>(it).performClick()
            shadowOf(about).nextStartedActivity
        }
        assertEquals(listOf(WebActivity::class.java.name), opened.map { it.component!!.className }.distinct())
        assertEquals(listOf(AppInfo.URL_SERVICE, AppInfo.URL_PRIVACY), opened.map { it.getStringExtra("url") })

        val web = Robolectric.buildActivity(WebActivity::class.java, opened[1]).setup().get()
        val page = shadowOf(web.findViewById<WebView>(R.id.webview))
        assertEquals(AppInfo.URL_PRIVACY, page.lastLoadedUrl)
        // A link followed inside the page loads in the same WebView rather than leaving the
        // activity.
        page.webViewClient.shouldOverrideUrlLoading(web.findViewById(R.id.webview), AppInfo.URL_SERVICE)
        assertEquals(AppInfo.URL_SERVICE, page.lastLoadedUrl)
        web.findViewById<View>(R.id.web_close).performClick()
        assertTrue(web.isFinishing)
    }
}
