/*
 * Immutable playback request holding candidate strings, the chosen index, a generation number, a
 * live flag, an alias and an optional program.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumProgram

internal data class PremiumPlaybackRequest(
    val generation: Long,
    val candidates: List<String>,
    val candidateIndex: Int,
    val live: Boolean,
    val channelAlias: String,
    val program: PremiumProgram? = null
)
