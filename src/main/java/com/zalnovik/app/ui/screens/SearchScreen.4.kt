/*
 * Builds the search screen's lazy grid rows: a full-width header always comes first, then one body
 * branch picked from the current query, the loading flag and the movie list. Header callbacks
 * write the shared query and keyboard flags and hand off to openKeyboardByUser, startVoiceSearch
 * and focusFirstResult, while recomposition reads those same states back to choose the next
 * branch. The results branch passes the pagination states (hasMore, noMore, isLoadingMore,
 * loadGeneration) and the focus-restore indices down to every result cell, so all cells share
 * them.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.theme.NetflixRed
import kotlinx.coroutines.CoroutineScope

// ═══════════════════════════════════════════════════════════
// GRID CONTENT
// ═══════════════════════════════════════════════════════════

private fun androidx.compose.foundation.lazy.grid.LazyGridScope.searchGridContent(
    movies: List<Movie>,
    isTvDevice: Boolean,
    tvKeyboardOpen: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    view: View,
    context: Context,
    voiceSearchLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    headerVoiceFocus: FocusRequester,
    headerKeyboardFocus: FocusRequester,
    firstResultFocus: FocusRequester,
    movieItemFocusRequesters: List<FocusRequester>,
    autoOpenKeyboard: MutableState<Boolean>,
    isVoiceProtected: MutableState<Boolean>,
    shouldFocusSearchNavBar: MutableState<Boolean>,
    isLoading: State<Boolean>,
    resultCount: State<Int>,
    gridState: LazyGridState,
    searchMoviesState: MutableState<List<Movie>>,
    hasMoreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    navController: NavController,
    gridColumns: Int,
    coroutineScope: CoroutineScope,
    lastFocusedSearchMovieIndex: MutableState<Int>,
    lastSearchRestoreIndex: MutableState<Int>
) {
    // The fixed key keeps the header the same item across recompositions, and the maxLineSpan span
    // makes it fill a whole row whatever gridColumns is.
    item(key = "search_header", span = { GridItemSpan(maxLineSpan) }) {
        // canFocusFirstResult is false whenever the list is empty, and inputChromeVisible follows
        // tvKeyboardOpen, so the header's look is driven by state written elsewhere in this
        // function.
        SearchHeaderBlock(
            isTvDevice = isTvDevice,
            query = searchQueryState.value,
            onQueryChange = { newQuery ->
                if (isTvDevice) {
                    // On TV any typed change marks the keyboard as open, so the next recomposition
                    // passes inputChromeVisible as true to the header.
                    tvKeyboardOpen.value = true
                }
                searchQueryState.value = newQuery
            },
            onClear = {
                searchQueryState.value = ""
                openKeyboardByUser(
                    isTvDevice,
                    view,
                    autoOpenKeyboard,
                    tvKeyboardOpen,
                    headerVoiceFocus,
                    context
                )
            },
            onVoiceClick = {
                startVoiceSearch(
                    voiceSearchLauncher,
                    autoOpenKeyboard,
                    isVoiceProtected,
                    isTvDevice,
                    context,
                    view,
                    tvKeyboardOpen,
                    headerVoiceFocus
                )
            },
            isVoiceActive = isVoiceProtected.value,
            headerVoiceFocus = headerVoiceFocus,
            headerKeyboardFocus = headerKeyboardFocus,
            firstResultFocus = firstResultFocus,
            canFocusFirstResult = movies.isNotEmpty(),
            resultsTopSafePaddingTv = 0.dp,
            inputChromeVisible = tvKeyboardOpen.value,
            onKeyboardMiddleClick = {
                openKeyboardByUser(
                    isTvDevice,
                    view,
                    autoOpenKeyboard,
                    tvKeyboardOpen,
                    headerVoiceFocus,
                    context
                )
            },
            onFirstResultSwipeUp = {
                focusFirstResult(
                    movies,
                    view,
                    autoOpenKeyboard,
                    isTvDevice,
                    context,
                    tvKeyboardOpen,
                    movieItemFocusRequesters,
                    firstResultFocus
                )
            }
        )
    }

    // Empty query shows the start content; otherwise loading, empty result or the results grid.
    if (searchQueryState.value.isEmpty()) {
        // The start row also takes shouldFocusSearchNavBar and the query state, so it can write
        // them and move the screen into another branch.
        item(key = "search_start", span = { GridItemSpan(maxLineSpan) }) {
            searchStartContent(
                isTvDevice,
                searchQueryState,
                tvKeyboardOpen,
                context,
                view,
                shouldFocusSearchNavBar
            )
        }
    } else if (isLoading.value && movies.isEmpty()) {
        // A full-width loading row shows only while the first page loads with no movies yet; once
        // any movie is present, loading instead appends a small spinner after the results.
        item(key = "search_loading", span = { GridItemSpan(maxLineSpan) }) {
            PremiumSearchLoading(isTvDevice)
        }
    } else if (searchQueryState.value.isNotEmpty() && !isLoading.value && movies.isEmpty()) {
        // This is reached only when the query is non-empty, loading has finished and the list is
        // empty, meaning a completed search with no matches.
        item(key = "search_empty_result", span = { GridItemSpan(maxLineSpan) }) {
            PremiumSearchEmptyResult(isTvDevice)
        }
    } else {
        // The count row sits above the results and spans every column, so the first movie always
        // starts a fresh row.
        item(key = "search_count", span = { GridItemSpan(maxLineSpan) }) {
            searchCountContent(
                isTvDevice,
                resultCount,
                searchQueryState
            )
        }

        // Each movie fills one cell, so with gridColumns of 3, seven movies lay out as rows of 3,
        // 3 and 1. Keys come from searchMovieKey using both the index and the movie.
        itemsIndexed(
            movies,
            key = { index, movie -> searchMovieKey(index, movie) }
        ) { index, movie ->
            SearchResultGridItem(
                index,
                movie,
                movies,
                searchQueryState,
                context,
                gridState,
                searchMoviesState,
                hasMoreState,
                noMoreState,
                isLoadingMoreState,
                loadGeneration,
                isTvDevice,
                tvKeyboardOpen,
                view,
                navController,
                movieItemFocusRequesters,
                firstResultFocus,
                gridColumns,
                coroutineScope,
                autoOpenKeyboard,
                shouldFocusSearchNavBar,
                lastFocusedSearchMovieIndex,
                lastSearchRestoreIndex,
                headerVoiceFocus
            )
        }

        // Loading while movies are already shown means a later page is being fetched, so a spinner
        // row is added after the last cell instead of replacing the grid.
        if (isLoading.value && movies.isNotEmpty()) {
            item(key = "loading_more", span = { GridItemSpan(maxLineSpan) }) {
                // Padding is 24 dp on TV and 16 dp elsewhere, and content is centred across the
                // full row width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(if (isTvDevice) 24.dp else 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The indicator is 48 dp on TV and 40 dp on other devices, tinted NetflixRed
                    // to match the theme.
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isTvDevice) 48.dp else 40.dp),
                        color = NetflixRed
                    )
                }
            }
        }
    }
}
