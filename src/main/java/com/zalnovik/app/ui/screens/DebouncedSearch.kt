/*
 * Waits 450 ms, then requests page 1 for the query as it stands after the wait, so edits made
 * during the wait are included.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalnovik.app.viewmodel.SearchViewModel

import kotlinx.coroutines.delay

private suspend fun debouncedSearch(
    viewModel: SearchViewModel,
    isLeavingScreen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    delay(450)

    // Checked after the delay, so leaving the screen during it skips the search.
    if (!isLeavingScreen.value) {
        viewModel.searchMovies(searchQuery.value, 1)
    }
}
