package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Scrolls the channel list and the category row to their focused items. */
internal suspend fun syncChannelAndCategoryLists(
    listState: LazyListState,
    categoryListState: LazyListState,
    focusedChannelIndex: MutableState<Int>,
    focusedCategoryIndex: MutableState<Int>
) {
    animateChannelListA(listState, focusedChannelIndex)
    categoryListState.animateScrollToItem(focusedCategoryIndex.value)
}
