// Stand-in for Google's native ads template view (com.google.android.ads.nativetemplates, a source
// module of googleads-mobile-android-native-templates, not served by Maven Central): a frame that
// shows a native ad as its headline; a tap on it is the ad's click.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Shows the ad in place of whatever the view held. adKeyState is the app's setting for this
     * ad slot (from its ad list); the stand-in has one layout and shows every ad the same way.
     */
    fun setNativeAd(nativeAd: NativeAd, adKeyState: Int) {
        removeAllViews()
        val headline = TextView(context)
        headline.text = nativeAd.headline
        addView(headline, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { nativeAd.performClick() }
        nativeAd.recordImpression()
    }
}
