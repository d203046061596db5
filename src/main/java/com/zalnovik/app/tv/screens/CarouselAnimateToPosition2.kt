/*
 * Smoothly scrolls a carousel list until the chosen index occupies its first visible slot.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState

private suspend fun animateCarouselToPosition(carouselState: LazyListState, targetVisiblePosition: Int) {
    // Passing 0 as the offset leaves no partial shift, so the item starts flush with the viewport.
    carouselState.animateScrollToItem(targetVisiblePosition, scrollOffset = 0)
}
