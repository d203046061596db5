/*
 * Animates the EPG list so the focused program lands four rows below the top, clamped at 0 (index
 * 12 → 8, index 0 → 0).
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun scrollEpgToFocusAlt(
    epgListState: LazyListState,
    focusedProgramIndex: MutableIntState
) {
    epgListState.animateScrollToItem((focusedProgramIndex.intValue - 4).coerceAtLeast(0))
}
