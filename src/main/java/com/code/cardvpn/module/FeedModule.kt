/*
 * Pairs an integer state and a note string with a nested Intel, all serializable together.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class FeedModule(
    val explanatoryNote: String,
    val intel: Intel,
    val state: Int
):Serializable
