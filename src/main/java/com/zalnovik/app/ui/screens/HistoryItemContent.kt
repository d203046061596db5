/*
 * Renders one history grid cell: it looks up the movie by index and shows it as a card, navigates
 * to the movie's "movie/<token>" route on click, and drops it from history on remove.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.HistoryManager

class HistoryItemContent(
    private val items: List<Movie>,
    private val isTv: Boolean,
    private val navController: NavController,
    private val context: Context,
    private val history: MutableState<List<Movie>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val movie = items[index]
        // Removal updates both the stored history and the in-memory list, and the filter drops
        // every entry with that token, duplicates included.
        HistoryPremiumMovieCard(
            movie = movie,
            isTv = isTv,
            onClick = { navController.navigate("movie/${movie.token}") },
            onRemoveClick = {
                HistoryManager.removeFromHistory(context, movie.token)
                writeHistory(history, readHistory(history).filter { it.token != movie.token })
            },
        )
    }
}
