/*
 * Binds a result index and the grid-position holders into a no-argument function whose invoke
 * passes them to saveCurrentSearchPosition, with the index last.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

/**
 * The index is fixed at construction, one action per result.
 */
private class SaveSearchPositionAction(
    private val index: Int,
    private val gridState: LazyGridState,
    private val savedGridIndex: MutableState<Int>,
    private val savedGridOffset: MutableState<Int>,
    private val savedFocusedResultIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        saveCurrentSearchPosition(
            gridState, savedGridIndex, savedGridOffset, savedFocusedResultIndex, index
        )
    }
}
