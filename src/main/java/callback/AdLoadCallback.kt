/*
 * T is contravariant, so a callback written for a supertype of the ad class also fits; ad may be
 * null.
 */
package callback

interface AdLoadCallback<in T> {
    fun onLoaded(ad: T?)

    /** failed is true when the load failed, false once the ad was shown and dismissed. */
    fun onFinished(failed: Boolean)
}
