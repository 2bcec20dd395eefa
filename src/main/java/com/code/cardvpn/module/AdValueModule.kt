/*
 * Serializable record grouping a NewsAdValue with a string and an int.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class AdValueModule(
    val gloss: String,
    val news: NewsAdValue,
    val ship: Int
):Serializable
