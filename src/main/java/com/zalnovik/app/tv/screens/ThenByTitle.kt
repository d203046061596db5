/*
 * Breaks ties left by a wrapped program comparator by comparing titles in natural order, so
 * wrapping ThenByEndTime makes title the last key.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvProgram

private class ThenByTitle(
    private val previous: Comparator<TvProgram>
) : Comparator<TvProgram> {

    override fun compare(a: TvProgram, b: TvProgram): Int {
        val first = previous.compare(a, b)

        if (first != 0) {
            return first
        }

        return compareValues(
            a.title,
            b.title
        )
    }
}
