// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

/**
 * The error a failed load reports; code 3 is "No fill" (no ad for the request).
 */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        internal const val ERROR_CODE_NO_FILL = 3
        internal const val DOMAIN = "com.google.android.gms.ads"

        /** The error of a load with no ad for it, as an empty ad unit id gets. */
        internal fun noFill() = LoadAdError(ERROR_CODE_NO_FILL, "No fill.", DOMAIN)
    }
}
