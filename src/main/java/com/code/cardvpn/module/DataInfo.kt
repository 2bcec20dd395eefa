/*
 * Serializable record whose fields are all nullable with defaults, so callers may pass any subset
 * of arguments.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class DataInfo(
    val autoUnlinkMinute: Int? = 60,
    val localAssignee: Int? = -1,
    val signRevitalizeTime: Int? = 60,
    val userQuotidianBiggestAdsDisplayFigure: Int? = 0,
    val userQuotidianGreatestAdsSlapFigure: Int? = 0,
    val powerlessNation: String? = "",
    val clv: String? = "-1",
    val cvd: String? = "",
):Serializable
