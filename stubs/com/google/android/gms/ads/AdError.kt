// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads

/**
 * An ad error: its code, message and the domain that raised it.
 */
open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "{ \"Code\": $code, \"Message\": \"$message\", \"Domain\": \"$domain\" }"
}
