/*
 * Sets up process-wide state at startup. It stores the instance in a static field, initializes the
 * country data library, MMKV storage and the Mobile Ads SDK, and creates notification channels on
 * Android O and later. It also watches activity lifecycles. It records the name of each resumed
 * activity, and it recomputes adShowing each time an activity stops while AppState's isLoaded flag
 * is false.
 */
package com.code.cardvpn

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.blongho.country_data.World
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.tencent.mmkv.MMKV
import util.AppLogger

class CardApp : MultiDexApplication() {

    /**
     * Written when an activity stops, and set when a full-screen ad is clicked or the home key
     * leaves one. BaseActivity.onRestart reads it to decide whether to skip relaunching the splash
     * screen.
     */
    var adShowing = false
    /**
     * Updated on every resume with that activity's localClassName, and empty until the first
     * activity resumes.
     */
    var currentActivityName = ""

    /**
     * Creates three channels with ids openvpn_bg, openvpn_newstat and openvpn_userreq, ranging
     * from minimum to high importance. Notifications land in them only when posted with these same
     * ids. NotificationChannel needs API 26, hence the version check in onCreate.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Create Background Channel
        var name: CharSequence = getString(R.string.channel_name_background)
        var importance = NotificationManager.IMPORTANCE_MIN
        var mChannel = NotificationChannel("openvpn_bg", name, importance)
        mChannel.description = getString(R.string.channel_description_background)
        mChannel.enableLights(false)
        mChannel.lightColor = Color.DKGRAY
        mNotificationManager.createNotificationChannel(mChannel)
        // Create connection status change Channel
        name = getString(R.string.channel_name_status)
        importance = NotificationManager.IMPORTANCE_LOW
        mChannel = NotificationChannel("openvpn_newstat", name, importance)
        mChannel.description = getString(R.string.channel_description_status)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        mNotificationManager.createNotificationChannel(mChannel)
        // Create Userreq Channel
        name = getString(R.string.channel_name_userreq)
        importance = NotificationManager.IMPORTANCE_HIGH
        mChannel = NotificationChannel("openvpn_userreq", name, importance)
        mChannel.description = getString(R.string.channel_description_userreq)
        mChannel.enableVibration(true)
        mChannel.lightColor = Color.CYAN
        mNotificationManager.createNotificationChannel(mChannel)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex.install runs in attachBaseContext so secondary dex files are loaded before
        // onCreate runs.
        MultiDex.install(this)
    }

    companion object {
        /**
         * Set in onCreate. Reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CardApp
    }

    fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivityName = activity.localClassName
                AppLogger.log("Resumed --- " + activity.localClassName + " ")
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // While isLoaded is true, stopping activities leaves adShowing as it was.
                if (!AppState.getInstance().isLoaded) {
                    // Example: when no reward was granted, a stopped activity whose name starts
                    // with com.google.android.gms.ads. sets it true. Any other activity, or a
                    // granted reward, sets it false.
                    adShowing = !AdmobController.getInstance().isRewardGranted && activity.localClassName.startsWith("com.google.android.gms.ads.")
                    AppLogger.log("--- " + activity.localClassName + " ")
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before every other step so anything those steps trigger can already reach
        // CardApp.instance.
        instance = this
        World.init(this)
        MMKV.initialize(this)
        registerLifecycleCallbacks()
        // Initialization finishes asynchronously, and the status is handed to onAdsInitialized.
        MobileAds.initialize(this) { status: InitializationStatus -> onAdsInitialized(status) }

        // 是否给不同的通知设置Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
    }

    /**
     * Receives the ads SDK status and does nothing with it.
     */
    private fun onAdsInitialized(status: InitializationStatus) {}
}
