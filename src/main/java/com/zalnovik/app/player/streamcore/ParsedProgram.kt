/*
 * Pairs an EPGProgram with its start and end as LocalDateTime values.
 */
package com.zalnovik.app.player.streamcore

import java.time.LocalDateTime

internal data class ParsedProgram(
    val program: EPGProgram,
    val start: LocalDateTime,
    val end: LocalDateTime
)
