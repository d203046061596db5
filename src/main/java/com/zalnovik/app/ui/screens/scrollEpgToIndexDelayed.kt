/*
 * Waits 300 ms, then scrolls the EPG list without animation to start two items before idx, clamped
 * at 0.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

internal suspend fun scrollEpgToIndexDelayed(epgListState: LazyListState, idx: Int) {
    delay(300)
    val offset = maxOf(0, idx - 2)
    epgListState.scrollToItem(offset)
}
