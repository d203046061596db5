/*
 * A lazy grid invokes this once per index. It takes the movie at that index from the captured list
 * and renders a card with two callbacks, both remembered and rebuilt when the movie changes. One
 * callback navigates to a route built from the movie's token. The other removes the movie from
 * stored favorites and from the shown list.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.FavoritesManager

// Renders one favorite movie card in the grid; removing it also drops it from the shown list.
class FavoritesGridItemContent(
    private val list: List<Movie>,
    private val isTv: Boolean,
    private val navController: NavController,
    private val context: Context,
    private val favorites: MutableState<List<Movie>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyGridItemScope, index: Int) {
        val movie = list[index]
        FavoritePremiumMovieCard(
            movie,
            this.isTv,
            remember(navController, movie) { { navController.navigate("movie/${movie.token}") } },
            remember(context, movie) {
                {
                    FavoritesManager.removeFromFavorites(context, movie.token)
                    // Filters by token rather than by index, so every entry with that token is
                    // dropped even if the list has shifted.
                    favorites.value = favorites.value.filterNot { it.token == movie.token }
                }
            }
        )
    }
}
