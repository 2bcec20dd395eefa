// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Loads native ads for one ad unit.
 */
class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    /**
     * Answers on the main thread: a non-empty unit id gets a native ad (to the forNativeAd
     * listener), an empty one fails with code 3, no fill (to the ad listener).
     */
    fun loadAd(adRequest: AdRequest) {
        // adRequest is ignored and nothing is fetched; the real SDK requests ads from Google's
        // servers, so its loads can also fail on network errors or a lack of fill.
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isNotEmpty()) {
                nativeAdLoadedListener?.onNativeAdLoaded(NativeAd("Ad $adUnitId", adListener))
            } else {
                adListener?.onAdFailedToLoad(LoadAdError.noFill())
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            nativeAdLoadedListener = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        /** The stand-in's native ads have no video or AdChoices icon, so the options change nothing. */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adUnitId, nativeAdLoadedListener, adListener)
    }
}
