/*
 * Shared helpers for the Robolectric tests. Each test gets its own ApiServer on a free port, and
 * the app is pointed at it through the cardvpn.api system property. AppState is reset because its
 * singleton persists across tests. waitFor moves both real time and the main looper's clock, so
 * that network replies and app timers both get to run.
 */
package com.code.cardvpn

import android.os.Looper
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.module.DataInfo
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import stubapi.ApiServer
import org.junit.After
import org.junit.Before
import java.time.Duration

/** Starts the stub API server on a free loopback port and points the app's API setting at it. */
fun startApi(): ApiServer = ApiServer.start(0).also {
    // The property is set after the start so it can carry the port that the server chose.
    System.setProperty("cardvpn.api", "http://127.0.0.1:${it.port()}/")
}

/** Runs the main looper (with its clock moving stepMs at a time) until done() or the real-time limit. */
fun waitFor(limitMs: Long = 10000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + limitMs
    while (System.currentTimeMillis() < end) {
        // With stepMs 0 only tasks already due are run and the clock stays still, so delayed
        // callbacks never fire while waiting.
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        else shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The real sleep lets network threads deliver replies between looper passes.
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within $limitMs ms")
}

/** Clears the app-wide state that outlives one test in Robolectric's sandbox. */
/** (title, advertiseKey, location) of each ad log the server kept. */
fun adEvents(api: ApiServer) = api.log("log").map {
    val entry = JsonParser.parseString(it).asJsonObject
    // adslie may be absent, giving a null location.
    Triple(entry["happeningTitle"].asString, entry["advertiseKey"].asString, entry["adslie"]?.asInt)
}

fun resetAppState() {
    with(AppState.instance) {
        statusCode = -1
        isLoaded = false
        isHotLaunch = false
        isUpdating = false
        inBackground = false
        homePressed = false
        timestamp = 0
        cachedConfig = ""
        token = ""
        informations = ArrayList()
        startTime = -1
        dataInfo = DataInfo()
        ads = ArrayList()
    }
}

/** A test against a fresh stub API server and cleared app state. */
abstract class ApiTest {
    protected lateinit var api: ApiServer

    @Before
    fun startServer() {
        resetAppState()
        api = startApi()
    }

    @After
    fun stopServer() = api.stop()
}
