// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

/**
 * What an ad earned: valueMicros in currencyCode, and how precise that is (0 = unknown).
 */
class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)
