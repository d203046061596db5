/*
 * Animates the EPG list until the program at the focused EPG index sits at the list start.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun animateEpgListA(
    epgListState: LazyListState,
    focusedEPGIndex: MutableState<Int>
) {
    epgListState.animateScrollToItem(focusedEPGIndex.value)
}
