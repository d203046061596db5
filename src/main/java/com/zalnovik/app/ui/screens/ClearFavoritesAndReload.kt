/*
 * Wipes stored favorites, sets the shared section filter back to ALL, then hands the scope,
 * loading flag and list state to loadFavorites.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.FavoritesManager
import kotlinx.coroutines.CoroutineScope

// Clears all favorites, resets the section filter and reloads the list.
internal fun Context.clearFavoritesAndReload(
    favorites: MutableState<List<Movie>>,
    selectedSection: MutableState<FavoriteSection>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope
) {
    FavoritesManager.clearFavorites(this)
    selectedSection.value = FavoriteSection.ALL
    // Called only after clearFavorites has returned, so the store is emptied before the reload
    // starts.
    loadFavorites(scope, this, isLoading, favorites)
}
