// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /**
     * Starts the SDK; the listener hears it on the main thread once it is ready.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Context goes unused and nothing starts: the listener just gets an empty status, posted.
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(InitializationStatus())
        }
    }
}
