/*
 * Holds three string fields, and equality and hashing compare all three by value.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class NewsAdValue(
    val dispenseNum: String,
    val encoded: String,
    val journalType: String
):Serializable
