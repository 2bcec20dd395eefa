/*
 * Immutable Serializable record of two non-null strings, compared by value as a data class.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class VpnDetail(
    val retCode: String,
    val translateId: String
):Serializable
