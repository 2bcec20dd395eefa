/*
 * Unit checks of small helpers that need no server, except the logging test, which starts its own
 * ApiServer because this class does not extend ApiTest. Each test builds a part, calls it directly
 * and asserts on return values, object identities or Robolectric's captured log.
 * PendingCall.current is static, so the test that uses it first clears any call left over from an
 * earlier test.
 */
package com.code.cardvpn

import android.graphics.Typeface
import android.view.View
import app.callsession.PendingCall
import app.coroutines.startCoroutineCancellable
import app.coroutines.startCoroutineUndispatched
import app.gatekeeper.GateKeeper
import app.gatekeeper.GateKeeperStore
import app.logging.LoggingInterceptor
import app.lottie.font.TypefaceLoader
import app.util.random.PerThreadRandom
import com.code.cardvpn.config.ConfigCodec
import com.code.cardvpn.net.interceptor.logging.Level
import crash.CrashLogger
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ranges.CharRange
import ranges.IntRange
import ranges.coerceIn
import ranges.downTo
import ranges.randomOrThrow
import ranges.rangeUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.random.Random

/** The smaller parts, each through its own code. */
@RunWith(RobolectricTestRunner::class)
class SmallPartsTest {

    @Test
    fun rangesIterateAndCompare() {
        assertEquals(listOf(1, 2, 3, 4), IntRange(1, 4).toList())
        assertTrue(4 in IntRange(1, 4))
        assertFalse(5 in IntRange(1, 4))
        // A range whose start is above its end is empty and equals IntRange.EMPTY, so equality
        // compares emptiness rather than the stored bounds.
        assertTrue(IntRange(5, 2).isEmpty())
        assertEquals(IntRange.EMPTY, IntRange(5, 2))
        assertEquals(emptyList<Int>(), IntRange(5, 2).toList())
        assertEquals(listOf(5, 4, 3), (5 downTo 3).toList())
        assertEquals(IntRange(3, 5), 3 rangeUntil 6)
        assertEquals(listOf('a', 'b', 'c'), CharRange('a', 'c').toList())
        assertEquals(CharRange.EMPTY, CharRange('z', 'a'))
    }

    @Test
    fun rangeHelpersRefuseEmptyRanges() {
        // 7 clamped into 1..4 gives 4. An inverted pair such as 3..1 throws instead of returning
        // either bound.
        assertEquals(4, 7.coerceIn(1, 4))
        assertThrows(IllegalArgumentException::class.java) { 5.coerceIn(3, 1) }
        // A one-value range gives that value whatever the seed, while an empty range throws
        // NoSuchElementException.
        assertEquals(2, IntRange(2, 2).randomOrThrow(Random(1)))
        assertThrows(NoSuchElementException::class.java) { IntRange.EMPTY.randomOrThrow(Random(1)) }
    }

    @Test
    fun perThreadRandomKeepsOneRandomPerThread() {
        val random = PerThreadRandom()
        // Repeated calls on one thread return the same instance, and another thread gets its own.
        // join() runs before the comparison so that other is already set.
        assertSame(random.getRandom(), random.getRandom())
        var other: java.util.Random? = null
        Thread { other = random.getRandom() }.apply { start(); join() }
        assertNotSame(random.getRandom(), other)
        // Four bits can hold only the values 0 through 15.
        assertTrue(random.nextBits(4) in 0..15)
    }

    @Test
    fun coroutinesStartDispatchedOrInPlace() {
        // A single-thread executor used as the dispatcher means a dispatched body runs on a thread
        // other than the test's.
        val executor = Executors.newSingleThreadExecutor()
        try {
            val dispatcher = executor.asCoroutineDispatcher()
            val done = CountDownLatch(1)
            var result: Result<Thread>? = null
            val body: suspend () -> Thread = { Thread.currentThread() }
            // The cancellable start dispatches, so the result arrives later on the executor
            // thread, and the latch waits up to 5 s for it.
            body.startCoroutineCancellable(Continuation(dispatcher) { result = it; done.countDown() })
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertNotSame(Thread.currentThread(), result!!.getOrThrow())

            // Undispatched: the body runs at once on this thread despite the dispatcher.
            result = null
            body.startCoroutineUndispatched(Continuation(dispatcher) { result = it })
            // No latch is needed here: the undispatched body never suspends, so it runs and
            // reports its result before startCoroutineUndispatched returns.
            assertSame(Thread.currentThread(), result!!.getOrThrow())
        } finally {
            // Shut down in finally so the executor thread does not outlive a failing test.
            executor.shutdown()
        }
    }

    @Test
    fun gateKeepersAreStoredPerApp() {
        val store = GateKeeperStore()
        // For a duplicate name the last entry wins: "a" is given as true and then false, and ends
        // as false.
        store.setGateKeepers("app", listOf(GateKeeper("a", true), GateKeeper("b", false), GateKeeper("a", false)))
        assertEquals(setOf(GateKeeper("a", false), GateKeeper("b", false)), store.getGateKeepers("app")!!.toSet())
        // An app that was never set gives null, while one set to an empty list gives an empty
        // list.
        assertNull(store.getGateKeepers("other"))
        store.setGateKeepers("app", emptyList())
        assertEquals(emptyList<GateKeeper>(), store.getGateKeepers("app"))
    }

    @Test
    fun pendingCallIsReplacedAndFinished() {
        // Finishes any call left current by an earlier test, so the false from the first
        // replaceCurrent below is not affected by leftovers.
        PendingCall.current?.let { PendingCall.finishCall(it.callId!!, it.requestCode) }
        val first = PendingCall(1)
        // replaceCurrent returns false when no call was current, and true when it displaced one.
        assertFalse(first.replaceCurrent())
        val second = PendingCall(2)
        assertTrue(second.replaceCurrent())
        // finishCall returns the call only when both the call id and the request code match the
        // current call. first's id, or second's id with code 1, gives null; only second's id with
        // code 2 returns it and clears current.
        assertNull(PendingCall.finishCall(first.callId!!, 1))
        assertNull(PendingCall.finishCall(second.callId!!, 1))
        assertSame(second, PendingCall.finishCall(second.callId!!, 2))
        assertNull(PendingCall.current)

        // The crash guard: once an object is marked crashing, it answers with fallbacks.
        CrashLogger.handleThrowable(IllegalStateException("test"), first)
        // After handleThrowable with first, requestCode reads 0 instead of the 1 it was built
        // with.
        assertEquals(0, first.requestCode)
        assertFalse(first.replaceCurrent())
        assertNull(PendingCall.current)
    }

    @Test
    fun typefaceLoadsFromAssetsWithStyle() {
        val loader = TypefaceLoader(View(RuntimeEnvironment.getApplication()), null)
        // The style name "Bold Italic" must give a Typeface with the BOLD_ITALIC style.
        val boldItalic = loader.getTypeface("Title", "Bold Italic")
        assertEquals(Typeface.BOLD_ITALIC, boldItalic.style)
        // The same family and style must return the identical object, so loaded typefaces are
        // cached.
        assertSame(boldItalic, loader.getTypeface("Title", "Bold Italic"))
        assertEquals(Typeface.NORMAL, loader.getTypeface("Title", "Regular").style)
        // A family with no matching font asset throws instead of falling back to a default.
        assertThrows(RuntimeException::class.java) { loader.getTypeface("Missing", "Regular") }
    }

    @Test
    fun loggingInterceptorLogsRequestAndReply() {
        // This class does not extend ApiTest, so the server is started here and stopped in
        // finally.
        val api = startApi()
        try {
            val client = OkHttpClient.Builder()
                .addInterceptor(LoggingInterceptor.Builder().setEnabled(true).setTag("HttpLog").setLevel(Level.BODY).build())
                .build()
            // The encoded string is sent as the request body and must then appear verbatim in the
            // logged request line.
            val body = ConfigCodec().encode("{\"appId\":\"cardvpn-android\",\"deviceId\":\"d1\"}")!!
            val url = "http://127.0.0.1:${api.port()}/system/opensite/app/versions1.0/accessToken"
            val request = Request.Builder().url(url).post(body.toRequestBody("text/plain".toMediaType())).build()
            val reply = client.newCall(request).execute().use { it.body!!.string() }
            val logs = ShadowLog.getLogsForTag("HttpLog").map { it.msg }
            // At Level.BODY, under the builder's tag, one line starts with the method and URL and
            // includes the sent body. Another starts with the status and includes the reply body.
            assertTrue(logs.any { it.startsWith("--> POST $url") && it.contains(body) })
            assertTrue(logs.any { it.startsWith("<-- 200 ") && it.contains(reply) })
        } finally {
            api.stop()
        }
    }
}
