/*
 * Orders premium favorites by ascending sortOrder, comparing the values through compareValues.
 */
package com.zalnovik.app.player.streamcore

import com.zalnovik.app.data.premium.PremiumFavorite

class FavoriteSortOrderComparator<T> : Comparator<PremiumFavorite> {
    override fun compare(a: PremiumFavorite, b: PremiumFavorite): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
