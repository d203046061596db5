/*
 * Renders one rated-item grid cell as a card, with the card's click going to navigation and its
 * delete starting a launched rating removal.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

private class RatedItemContent(
    private val items: List<RatedMovieUi>,
    private val isTv: Boolean,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val movies: MutableState<List<RatedMovieUi>>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index]
        val movie = item.movie
        val rating = item.rating
        val isTv = isTv
        RatedPremiumMovieCard(
            movie = movie,
            rating = rating,
            isTv = isTv,
            onClick = remember(navController, item) { NavigateToMovieAction(navController, item) },
            onDelete = remember(scope, item) { LaunchRemoveRatingAction(scope, item, movies) }
        )
    }
}
