/*
 * Same three-field shape as UserModule, but it nests a VpnDetail as its detail.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class VpnModule(
    val detail: VpnDetail,
    val explain: String,
    val ship: Int
):Serializable
