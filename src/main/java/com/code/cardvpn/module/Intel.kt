/*
 * Holds two strings, and FeedModule embeds it, so it must stay Serializable.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class Intel(
    val dailyRecordId: String,
    val interpretNames: String
):Serializable
