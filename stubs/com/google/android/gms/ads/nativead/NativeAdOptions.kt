// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

/**
 * How a native ad is delivered: its video options and the corner of its AdChoices icon.
 */
class NativeAdOptions private constructor(val videoOptions: VideoOptions?, val adChoicesPlacement: Int) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        private var adChoicesPlacement = ADCHOICES_TOP_LEFT

        fun setVideoOptions(videoOptions: VideoOptions): Builder {
            this.videoOptions = videoOptions
            return this
        }

        fun setAdChoicesPlacement(adChoicesPlacement: Int): Builder {
            this.adChoicesPlacement = adChoicesPlacement
            return this
        }

        fun build(): NativeAdOptions = NativeAdOptions(videoOptions, adChoicesPlacement)
    }

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
    }
}
