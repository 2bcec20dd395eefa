/*
 * Immutable Serializable record of six non-null strings; data class equality and hashing compare
 * all six.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class NodeNews(
    val betterParam: String,
    val clientBase: String,
    val dealType: String,
    val netUsage: String,
    val serverNum: String,
    val unitForm: String
):Serializable
