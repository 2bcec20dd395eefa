/*
 * Immutable Serializable record holding a DataInfo, an explanatoryNote string and an integer
 * turnBack.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class ProductModule(
    val dataInfo: DataInfo,
    val explanatoryNote: String,
    val turnBack: Int
):Serializable
