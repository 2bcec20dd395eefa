// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served by
// Maven Central): only the members AdmobController, the activities and CardApp use.
package com.google.android.gms.ads.initialization

/**
 * The state the SDK reports when it has started. The stand-in has no mediation adapters to list.
 */
class InitializationStatus
