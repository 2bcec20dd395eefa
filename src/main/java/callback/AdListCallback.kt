/*
 * AdsTest hands it to loadAds and counts each onListLoaded as one finished ad-list load.
 */
package callback

interface AdListCallback {
    fun onListLoaded()
    fun onListFailed()
}
