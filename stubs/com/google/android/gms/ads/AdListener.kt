// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

/**
 * Hears a native ad loader: a failed load, the shown ad's impression and a click on it.
 */
abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdClicked() {}
}
