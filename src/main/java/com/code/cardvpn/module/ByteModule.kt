/*
 * Serializable record of five string fields.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class ByteModule(
    val inAll: String,
    val input: String,
    val outAll: String,
    val out: String,
    val all: String
):Serializable {
    /**
     * Replaces the generated toString and wraps each of the five values in single quotes.
     */
    override fun toString(): String {
        return "ByteModule(inAll='$inAll', input='$input', outAll='$outAll', out='$out', all='$all')"
    }
}
