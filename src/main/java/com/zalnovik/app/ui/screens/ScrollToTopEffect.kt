/*
 * Jumps the held grid to item 0, offset 0, without animation, and suspends.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

class ScrollToTopEffect(private val gridState: LazyGridState) {
    suspend fun scrollToTop() {
        gridState.scrollToItem(0, 0)
    }
}
