/*
 * Draws one lazy-grid cell as a vertical movie card, and its click passes the movie, grid state,
 * view model, navigation controller and back-flag to CategoryMoviesItemClick.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel

// Content of one grid cell: a premium vertical card for the movie at the given index.
class CategoryMoviesItemContent(private val items: List<*>, private val gridState: LazyGridState, private val viewModel: CategoryMoviesViewModel, private val navController: NavController, private val isTv: Boolean, private val isLeavingBack: MutableState<Boolean>) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // An index outside the list or an element that is not a Movie makes this throw.
        val movie = items[index] as Movie
        // Keying on these four values keeps the same onClick across recompositions; isLeavingBack
        // is not a key, so a new state object alone would not rebuild the lambda.
        val onClick = remember(movie, gridState, viewModel, navController) {
            { CategoryMoviesItemClick(movie, gridState, viewModel, navController, isLeavingBack) }
        }
        CategoryMovieCardVerticalPremium(movie = movie, onClick = onClick, isTv = isTv)
    }
}
