/*
 * AdsTest hands it to loadProductConfig and counts each onClosed as one finished load.
 */
package callback

interface AdCloseCallback {
    fun onClosed()
    fun onCloseFailed()
}
