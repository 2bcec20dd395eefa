// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

/**
 * How a native ad is delivered: its video options and the corner of its AdChoices icon, which the
 * stand-in's plain ads do not use.
 */
class NativeAdOptions private constructor() {
    class Builder {
        /**
         * Both setters drop their argument and return the same builder, where the SDK's builder
         * stores it.
         */
        fun setVideoOptions(videoOptions: VideoOptions): Builder = this

        fun setAdChoicesPlacement(adChoicesPlacement: Int): Builder = this

        fun build(): NativeAdOptions = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
    }
}
