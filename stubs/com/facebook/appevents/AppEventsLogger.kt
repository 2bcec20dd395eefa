// Stand-in for the Facebook SDK's app events (com.facebook.android:facebook-core): the served
// library needs FacebookSdk initialized (an app id, client token and its init provider), and sends
// events to Facebook's servers. This records the one event the app logs, a purchase, through
// android.util.Log.
package com.facebook.appevents

import android.content.Context
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor(private val context: Context) {

    /**
     * Logs a purchase of purchaseAmount in currency, under the event name "fb_mobile_purchase".
     */
    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency) {
        Log.i(TAG, "fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.currencyCode + " (" + context.packageName + ")")
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger(context)
    }
}
