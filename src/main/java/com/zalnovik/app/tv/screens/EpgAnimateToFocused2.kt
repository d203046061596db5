/*
 * Scrolls the EPG list with animation, leaving the focused program three rows below the first
 * visible row.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun animateEpgToFocused(epgListState: LazyListState, focusedEpgIndexState: MutableState<Int>) {
    // Subtracting 3 leaves room above the focus; the clamp keeps indices 0–2 at the list start.
    val target = maxOf(0, focusedEpgIndexState.value - 3)
    epgListState.animateScrollToItem(target, scrollOffset = 0)
}
