/*
 * Orders programs by startTimeMs, earliest first; programs with equal start times compare as zero.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram

import kotlin.comparisons.compareValues

internal class StartTimeComparator : Comparator<PremiumProgram> {
    override fun compare(a: PremiumProgram, b: PremiumProgram) = compareValues(a.startTimeMs, b.startTimeMs)
}
