/*
 * Animates the EPG list so the focused program lands four rows below the top, clamped at 0 (index
 * 9 → 5, index 3 → 0).
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun scrollEpgToFocus(
    epgListState: LazyListState,
    focusedProgramIndex: MutableIntState
) {
    epgListState.animateScrollToItem((focusedProgramIndex.intValue - 4).coerceAtLeast(0))
}
