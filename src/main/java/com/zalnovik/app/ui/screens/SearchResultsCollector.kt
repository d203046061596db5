/*
 * Collects nullable indices and asks the view model for more results for the current query once an
 * index nears the end of searchResults.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.viewmodel.SearchViewModel

import kotlinx.coroutines.flow.FlowCollector

private class SearchResultsCollector<T>(
    private val searchResults: List<Movie>,
    private val columns: Int,
    private val viewModel: SearchViewModel,
    private val isLeavingScreen: MutableState<Boolean>,
    private val hasMore: State<Boolean>,
    private val isLoading: State<Boolean>,
    private val searchQuery: MutableState<String>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Load the next page once the index is within two rows of the end
        if (
            !isLeavingScreen.value &&
            value != null &&
            value >= searchResults.size - columns * 2 &&
            hasMore.value &&
            !isLoading.value &&
            searchQuery.value.isNotBlank() &&
            searchResults.isNotEmpty()
        ) {
            viewModel.loadMore(searchQuery.value)
        }
    }
}
