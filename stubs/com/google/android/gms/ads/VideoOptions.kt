// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

/**
 * How video in an ad plays; the app only asks for it to start muted, and the stand-in plays none.
 */
class VideoOptions private constructor() {
    class Builder {
        /**
         * Drops the flag, which the SDK's builder keeps.
         */
        fun setStartMuted(startMuted: Boolean): Builder = this

        fun build(): VideoOptions = VideoOptions()
    }
}
