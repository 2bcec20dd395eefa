/*
 * Immutable Serializable record that pairs a NodeNews with an annotate string and an integer
 * turnBack.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class NodeInfoModule(
    val annotate: String,
    val news: NodeNews,
    val turnBack: Int
):Serializable
