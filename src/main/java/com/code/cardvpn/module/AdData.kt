/*
 * Immutable serializable record for one ad entry, holding its keys, title, flags and counts as
 * ints and strings.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class AdData(
    val adKeyState: Int,
    val advertisingId: String,
    val gainForm: String,
    val location: Int,
    val maxClickCount: Int,
    val pattern: Int,
    val platform: Int,
    val softwareKey: String,
    val switch: Int,
    val title: String,
    val totalCount: Int
):Serializable
