package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Focuses the selected category and current channel when the channel list is shown, and preloads EPG */
internal fun setupChannelSelection(
    filteredChannels: List<Channel>,
    scope: CoroutineScope,
    isChannelListVisible: MutableState<Boolean>,
    categories: MutableState<List<String>>,
    selectedCategory: MutableState<String>,
    focusedCategoryIndex: MutableState<Int>,
    currentChannel: MutableState<Channel?>,
    focusedChannelIndex: MutableState<Int>,
    listState: LazyListState,
    categoryListState: LazyListState,
    epgApiUrl: String,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    loadingEPG: MutableState<Boolean>
) {
    // Only auto-select channel if channel list is visible
    if (!isChannelListVisible.value) return

    // Initialize focused category index
    val currentCategories = categories.value
    // indexOf gives -1 when the selected category is not in the list; coercing to 0 keeps the
    // focus index valid by falling back to the first category.
    val idx = currentCategories.indexOf(selectedCategory.value)
    focusedCategoryIndex.value = idx.coerceAtLeast(0)

    // Find current channel or default to first channel
    var focusIdx = 0
    var foundCurrent = false
    // return@forEachIndexed only skips to the next element, so foundCurrent is what keeps the
    // first matching URL. With no current channel or no match, focus stays on index 0.
    filteredChannels.forEachIndexed { i, ch ->
        if (!foundCurrent && ch.url == currentChannel.value?.url) {
            focusIdx = i
            foundCurrent = true
            return@forEachIndexed
        }
    }

    // Set focused channel index
    focusedChannelIndex.value = focusIdx

    // Sync both lists
    scope.launch {
        // Runs after both focus indices are set, so the scroll reads the final values rather than
        // stale ones.
        syncChannelAndCategoryLists(
            listState, categoryListState,
            focusedChannelIndex, focusedCategoryIndex
        )
    }

    // Preload EPG for first few channels
    filteredChannels.take(10).forEach { ch ->
        if (ch.currentProgram == null) {
            // Only the first 10 channels without a currentProgram are requested, which bounds the
            // number of EPG loads started per call.
            loadEPGForChannel(scope, epgApiUrl, currentChannel, allEPGPrograms, loadingEPG, ch)
        }
    }
}
