/*
 * Animates the channel list so the focused index lands three rows below the top, clamped at 0
 * (index 10 → 7, index 2 → 0).
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun scrollChannelListToFocus(
    channelListState: LazyListState,
    focusedChannelIndex: MutableIntState
) {
    channelListState.animateScrollToItem((focusedChannelIndex.intValue - 3).coerceAtLeast(0))
}
