/*
 * Wraps a LocalNews payload with a message string and an integer state code.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class LocalModule(
    val message: String,
    val news: LocalNews,
    val state: Int
):Serializable
