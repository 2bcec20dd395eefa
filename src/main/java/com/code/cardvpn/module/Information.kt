/*
 * Serializable record of one node's identifiers, IP string and title; only delay can be
 * reassigned.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class Information(
    val enReadyDefinition: String,
    val evidenceId: Long,
    val laterPeriods: List<Any>,
    val logId: String,
    val nodeIp: String,
    val nodeTitle: NodeTitle,
    val trueVip: Int,
    var delay: String
):Serializable
