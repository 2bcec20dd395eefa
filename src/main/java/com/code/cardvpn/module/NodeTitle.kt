/*
 * Single-string Serializable record; its data class equals, hashCode and copy depend only on en.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class NodeTitle(
    val en: String
):Serializable
