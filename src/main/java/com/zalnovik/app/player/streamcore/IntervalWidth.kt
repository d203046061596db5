/*
 * Captures a Density and a ReadableEpgAxis, so a width in Dp can be computed from just a start and
 * end time. The computation is delegated to intervalWidth with both captured values.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import java.time.LocalDateTime

private class IntervalWidth(
    private val density: Density,
    private val axis: ReadableEpgAxis,
) : (LocalDateTime, LocalDateTime) -> Dp {
    override fun invoke(
        start: LocalDateTime,
        end: LocalDateTime,
    ): Dp = intervalWidth(density, axis, start, end)
}
