/*
 * Flat record of eleven non-null string fields with no defaults, so every value must be supplied
 * at construction.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class LocalNews(
    val analysisId: String,
    val dishOutMold: String,
    val leftSides: String,
    val level: String,
    val nationality: String,
    val nationalityCode: String,
    val pip: String,
    val times: String,
    val zoneAddress: String,
    val urTown: String,
    val dryLand: String
):Serializable
