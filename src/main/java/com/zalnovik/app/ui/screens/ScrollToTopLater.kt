/*
 * Moves the held grid instantly to index 0 with no offset when awaited.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

class ScrollToTopLater(private val gridState: LazyGridState) {
    suspend fun scrollToTop() {
        gridState.scrollToItem(0, 0)
    }
}
