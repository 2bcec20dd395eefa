/*
 * Every field is nullable and has a default, so News() needs no arguments.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class News(
    val dailyRecordId: String? = "",
    val distributeType: String? = "",
    val lapseTime: Long? = 0,
    val secretKey: String? = ""
):Serializable
