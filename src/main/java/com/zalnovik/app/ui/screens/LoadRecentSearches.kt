/*
 * Suspends on SearchHistoryManager.syncHistory and stores its result in recentSearches, so readers
 * of that state see the new list.
 */
package com.zalnovik.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zalnovik.app.utils.SearchHistoryItem
import com.zalnovik.app.utils.SearchHistoryManager

private suspend fun loadRecentSearches(
    context: Context,
    recentSearches: MutableState<List<SearchHistoryItem>>
) {
    recentSearches.value = SearchHistoryManager.syncHistory(context)
}
