/*
 * Collects (index, offset) pairs and copies them into savedGridIndex and savedGridOffset only when
 * three conditions hold: the screen is not being left, restoration has finished and no restore
 * after a movie is pending.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class SearchPositionCollector<T>(
    private val isLeavingScreen: MutableState<Boolean>,
    private val isRestored: MutableState<Boolean>,
    private val restorePendingAfterMovie: MutableState<Boolean>,
    private val savedGridIndex: MutableState<Int>,
    private val savedGridOffset: MutableState<Int>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // Skipping in those states keeps a position saved for restoring from being overwritten.
        if (!isLeavingScreen.value && isRestored.value && !restorePendingAfterMovie.value) {
            savedGridIndex.value = index
            savedGridOffset.value = offset
        }
    }
}
