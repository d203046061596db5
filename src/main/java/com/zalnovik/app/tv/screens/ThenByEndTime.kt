/*
 * Breaks ties left by a wrapped program comparator by comparing end times after tvTimeMs converts
 * them.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvProgram

private class ThenByEndTime(
    private val previous: Comparator<TvProgram>
) : Comparator<TvProgram> {

    override fun compare(a: TvProgram, b: TvProgram): Int {
        val first = previous.compare(a, b)

        // End times are compared only when the wrapped comparator reports an exact tie.
        if (first != 0) {
            return first
        }

        return compareValues(
            tvTimeMs(a.end_time),
            tvTimeMs(b.end_time)
        )
    }
}
