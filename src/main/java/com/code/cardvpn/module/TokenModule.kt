/*
 * Serializable record whose news defaults to a fresh News() instance, yet the field remains
 * nullable.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class TokenModule(
    val gloss: String,
    val news: News? = News(),
    val state: Int
):Serializable
