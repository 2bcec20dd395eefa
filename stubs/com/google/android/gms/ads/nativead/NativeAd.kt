// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads.nativead

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

/**
 * A loaded native ad: the parts a template lays out (here its headline), shown by
 * com.google.android.ads.nativetemplates.TemplateView.
 */
class NativeAd internal constructor(val headline: String, private val adListener: AdListener?) {
    private var paidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidEventListener = listener
    }

    /**
     * The template showed the ad: the loader's listener hears the impression, and the paid event
     * follows on the main thread (the stand-in earns nothing: 0 micros, "USD", precision unknown).
     */
    internal fun recordImpression() {
        adListener?.onAdImpression()
        Handler(Looper.getMainLooper()).post {
            paidEventListener?.onPaidEvent(AdValue(0, "USD", 0L))
        }
    }

    /**
     * The user tapped the shown ad: the loader's listener hears the click.
     */
    internal fun performClick() {
        adListener?.onAdClicked()
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
