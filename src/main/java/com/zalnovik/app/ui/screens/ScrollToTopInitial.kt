/*
 * Suspending helper that resets the held grid to its first item immediately.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

class ScrollToTopInitial(private val gridState: LazyGridState) {
    suspend fun scrollToTop() {
        gridState.scrollToItem(0, 0)
    }
}
