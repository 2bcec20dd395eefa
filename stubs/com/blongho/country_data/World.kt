// Stand-in for com.blongho:country-data (not served by Maven Central): the flag lookup the app
// uses. Flags are the app's own drawables named flag_<code> (for example flag_us); a code without
// one gets flag_default.
package com.blongho.country_data

import android.content.Context
import java.util.Locale

object World {
    private var context: Context? = null

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /**
     * The drawable resource id of the flag for a country code such as "US"; 0 when init was not
     * called or the app has neither that flag nor flag_default.
     */
    @JvmStatic
    fun getFlagOf(countryCode: String): Int {
        val ctx = context ?: return 0
        val res = ctx.resources
        val id = res.getIdentifier("flag_" + countryCode.lowercase(Locale.ROOT), "drawable", ctx.packageName)
        return if (id != 0) id else res.getIdentifier("flag_default", "drawable", ctx.packageName)
    }
}
