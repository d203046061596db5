package com.zalnovik.app.player.streamcore

/** One guide entry of the player: start and end are ISO-8601 instants ("2026-12-18T10:00:00Z"). */
data class EPGProgram(
    val id: String,
    val title: String,
    val startTime: String,
    val endTime: String,
)
