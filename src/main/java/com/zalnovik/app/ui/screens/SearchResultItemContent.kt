/*
 * Renders one movie cell of the search results grid. itemContent reads the item at the given index
 * and builds three handlers from the screen's shared MutableState objects: a click handler, a TV
 * focus handler and a grid-position handler. It passes them, with a chosen focus requester, to
 * SearchPremiumMovieCard. Each handler is cached with remember, so recompositions reuse it until
 * one of its keys changes. Because the state objects are shared, the handlers read and write the
 * same query, saved grid position, focused index and flags as the rest of the screen.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalnovik.app.data.model.Movie

class SearchResultItemContent(
    private val items: List<Any>,
    private val searchQuery: MutableState<String>,
    private val context: android.content.Context,
    private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val savedGridIndex: MutableState<Int>,
    private val savedGridOffset: MutableState<Int>,
    private val savedFocusedResultIndex: MutableState<Int>,
    private val restorePendingAfterMovie: MutableState<Boolean>,
    private val isOpeningMovie: MutableState<Boolean>,
    private val isTv: Boolean,
    private val tvKeyboardEnabled: MutableState<Boolean>,
    private val view: android.view.View,
    private val navController: androidx.navigation.NavController,
    private val resultFocusRequesters: List<androidx.compose.ui.focus.FocusRequester>,
    private val firstResultFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val columns: Int,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isLeavingScreen: MutableState<Boolean>,
    private val recentSearches: MutableState<List<String>>,
    private val isRestored: MutableState<Boolean>,
    private val searchJob: MutableState<kotlinx.coroutines.Job?>,
    private val searchFieldFocusRequester: androidx.compose.ui.focus.FocusRequester,
    ) {
    
    @Composable
    fun itemContent(itemScope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a Movie here; any other type makes this cast throw
        // ClassCastException.
        val item = items[index] as Movie
        // isLeavingScreen, recentSearches, isRestored and searchJob are not keys, so the cached
        // handler keeps the state objects it was built with until a listed key, such as the movie
        // item, changes.
        val onMovieClick = remember(
            searchQuery,
            context,
            gridState,
            savedGridIndex,
            savedGridOffset,
            savedFocusedResultIndex,
            restorePendingAfterMovie,
            isOpeningMovie,
            isTv,
            tvKeyboardEnabled,
            view,
            navController,
            item
        ) {
            MovieClickHandler(
                movie = item,
                context = context,
                view = view,
                isLeavingScreen = isLeavingScreen,
                searchQuery = searchQuery,
                recentSearches = recentSearches,
                gridState = gridState,
                savedGridIndex = savedGridIndex,
                savedGridOffset = savedGridOffset,
                savedFocusedResultIndex = savedFocusedResultIndex,
                restorePendingAfterMovie = restorePendingAfterMovie,
                isRestored = isRestored,
                isOpeningMovie = isOpeningMovie,
                searchJob = searchJob,
                isTv = isTv,
                tvKeyboardEnabled = tvKeyboardEnabled,
                navController = navController
            )
        }
        
        // The first result falls back to the shared requester when no per-item one exists
        val focusRequester = resultFocusRequesters.getOrNull(index) ?: (if (index == 0) firstResultFocusRequester else null)
        // The handler is not keyed on index or on the movie, so it behaves the same for every
        // cell; searchFieldFocusRequester and isLeavingScreen are captured at creation.
        val onFocused = remember(
            isTv,
            tvKeyboardEnabled,
            context,
            view,
            scope,
            gridState
        ) {
            TvFocusHandler(
                isTv = isTv,
                scope = scope,
                isLeavingScreen = isLeavingScreen,
                context = context,
                view = view,
                tvKeyboardEnabled = tvKeyboardEnabled,
                searchFieldFocusRequester = searchFieldFocusRequester,
                gridState = gridState
            )
        }
        
        // Keying on index gives each cell its own handler, so a focus change records that cell's
        // index together with the grid's saved index and offset.
        val onFocusChanged = remember(gridState, savedGridIndex, savedGridOffset, savedFocusedResultIndex, index) {
            GridPositionHandler(index, gridState, savedGridIndex, savedGridOffset, savedFocusedResultIndex)
        }

        // focusRequester may be null. For example, with three per-item requesters, index 5 gets
        // none, while index 0 with an empty list uses firstResultFocusRequester.
        com.zalnovik.app.ui.screens.SearchPremiumMovieCard(
            movie = item,
            onClick = onMovieClick,
            isTv = isTv,
            focusRequester = focusRequester,
            index = index,
            columns = columns,
            onFocused = onFocused,
            onFocusChanged = onFocusChanged
        )
    }
}
