/*
 * Wraps favorites.refresh() as a suspend lambda taking a CoroutineScope; it ignores the scope.
 */
package com.zalnovik.app.ui.screens

import kotlinx.coroutines.CoroutineScope

private class FavoritesRefresher(
    private val favorites: MobilePremiumFavoritesState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        favorites.refresh()
    }
}
