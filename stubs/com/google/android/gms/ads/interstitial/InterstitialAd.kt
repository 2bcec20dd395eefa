// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/**
 * A loaded full-screen ad for one ad unit.
 */
class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    private var paidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidEventListener = listener
    }

    /**
     * Shows the ad over the activity. On the main thread the callback hears, in order: shown,
     * impression, then the paid event (the stand-in earns nothing: 0 micros, "USD", precision
     * unknown), and at last the dismissal, as if the user closed the ad at once.
     */
    fun show(activity: Activity) {
        // The activity goes unused and nothing is drawn, where the SDK puts its own full-screen
        // activity over it.
        Handler(Looper.getMainLooper()).post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdImpression()
            paidEventListener?.onPaidEvent(AdValue(0, "USD", 0L))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /**
         * Loads an ad for the unit; the callback hears on the main thread. A non-empty unit id
         * gets an ad, an empty one fails with code 3, no fill.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // Context and adRequest are ignored, and no network fetch happens as it does in the
            // SDK.
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isNotEmpty()) {
                    loadCallback.onAdLoaded(InterstitialAd())
                } else {
                    loadCallback.onAdFailedToLoad(LoadAdError.noFill())
                }
            }
        }
    }
}
