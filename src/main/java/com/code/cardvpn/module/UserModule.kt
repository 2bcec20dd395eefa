/*
 * Immutable Serializable record holding a Detail, an explain string and an integer ship.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class UserModule(
    val detail: Detail,
    val explain: String,
    val ship: Int
):Serializable
