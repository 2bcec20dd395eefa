/*
 * Serializable record pairing a retCode string with a translateId string.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class Detail(
    val retCode: String,
    val translateId: String
):Serializable
