/*
 * Asks the country_data library's World for the flag image id of a country code.
 */
package util

import com.blongho.country_data.World

object FlagHelper {
    /**
     * The flag image of a country code such as "US", for Glide to load.
     */
    fun getFlagUrl(code: String?): Int = World.getFlagOf(code ?: "")
}
