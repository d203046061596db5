/*
 * Scrolls the channel list to the focused channel index and the category list to the focused
 * category index, without animation and channel list first.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollSelectionIntoView(
    listState: LazyListState,
    categoryListState: LazyListState,
    focusedChannelIndexState: MutableState<Int>,
    focusedCategoryIndexState: MutableState<Int>
) {
    // Both indices are read only after this 100 ms wait, so focus values written during the wait
    // are the ones used.
    kotlinx.coroutines.delay(100L)
    val focusedChannel = readFocusedChannelIndex(focusedChannelIndexState)
    listState.scrollToItem(focusedChannel)
    val focusedCategory = readFocusedCategoryIndex(focusedCategoryIndexState)
    categoryListState.scrollToItem(focusedCategory)
}

private fun readFocusedChannelIndex(state: MutableState<Int>): Int = state.value

private fun readFocusedCategoryIndex(state: MutableState<Int>): Int = state.value
