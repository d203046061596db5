/*
 * Renders one similar-title card per lazy-list index, passing the TV flag through.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie

class PremiumSimilarSectionItem(
    private val items: List<Movie>,
    private val isTv: Boolean,
    private val navController: NavController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val movie = items[index]
        // Keyed on controller and movie, so the click object survives recompositions until either
        // changes.
        val onClick = remember(navController, movie) { SimilarMovieClick(navController, movie) }
        PremiumSimilarMovieCard(movie, isTv, onClick)
    }
}
