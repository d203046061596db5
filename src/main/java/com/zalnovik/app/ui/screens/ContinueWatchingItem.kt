package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie

internal class ContinueWatchingItem(
    private val items: List<Movie>,
    private val isTv: Boolean,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or this throws.
        val movie = items[index]
        ContinuePremiumMovieCard(
            movie = movie,
            isTv = isTv,
            onClick = remember(navController, movie) {
                { navController.navigate("movie/${movie.token}") }
            }
        )
    }
}
