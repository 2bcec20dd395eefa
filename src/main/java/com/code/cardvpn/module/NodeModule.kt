/*
 * Serializable record whose information list defaults to an empty list, though its type still
 * allows null.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class NodeModule(
    val footNote: String,
    val information: List<Information>? = mutableListOf(),
    val ment: Int
):Serializable
