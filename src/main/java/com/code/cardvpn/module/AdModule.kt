/*
 * Serializable wrapper pairing a condition code and notes with AdData entries.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class AdModule(
    val condition: Int,
    val data: List<AdData>,
    val notes: String
):Serializable
