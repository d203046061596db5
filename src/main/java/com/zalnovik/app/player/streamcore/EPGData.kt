/*
 * Pairs one channel id with its program list and a date kept as a plain string.
 */
package com.zalnovik.app.player.streamcore

data class EPGData(
    val channelId: String,
    val programs: List<EPGProgram>,
    val date: String
)
