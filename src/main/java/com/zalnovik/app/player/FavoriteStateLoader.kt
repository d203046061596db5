/*
 * Writes the repository's favorite state for alias into the shared Compose state and clears the
 * error flag; a null alias writes null.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumFavoritesRepository

class FavoriteStateLoader(
    private val alias: String?,
    private val favorite: androidx.compose.runtime.MutableState<Boolean?>,
    private val error: androidx.compose.runtime.MutableState<Boolean>,
) {
    fun run() {
        PremiumOfficialMpvActivity.writeFavorite(
            favorite,
            alias?.let { PremiumFavoritesRepository.favoriteState(it) },
        )
        PremiumOfficialMpvActivity.writeError(error, false)
    }
}
