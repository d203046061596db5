/*
 * When the EPG panel is shown and has programs, focuses the program airing now and launches a
 * coroutine that scrolls the EPG list near it after a short pause.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun focusCurrentEpgProgram(
    scope: CoroutineScope,
    showEPG: MutableState<Boolean>,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    focusedEPGIndex: MutableState<Int>,
    epgListState: LazyListState
) {
    if (!showEPG.value || allEPGPrograms.value.isEmpty()) return
    val now = System.currentTimeMillis()
    // Program airing right now
    val idx = allEPGPrograms.value.indexOfFirst { it.startTime <= now && it.endTime > now }
    if (idx >= 0) {
        focusedEPGIndex.value = idx
        scope.launch {
            scrollEpgToIndexDelayed(epgListState, idx)
        }
    }
}
