/*
 * Orders programs by start time as normalized by normalizedProgramStartMs, with every comparison
 * using the same fixed rawNow.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvProgram

private class NormalizedStartComparator(
    private val rawNow: Long
) : Comparator<TvProgram> {

    override fun compare(a: TvProgram, b: TvProgram): Int {
        return compareValues(
            normalizedProgramStartMs(a, rawNow),
            normalizedProgramStartMs(b, rawNow)
        )
    }
}
