/*
 * Orders seasons by ascending seasonNumber, so season 1 comes before season 2.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Season

class SeasonNumberComparator : Comparator<Season> {
    override fun compare(o1: Season, o2: Season): Int {
        return compareValues(o1.seasonNumber, o2.seasonNumber)
    }
}
