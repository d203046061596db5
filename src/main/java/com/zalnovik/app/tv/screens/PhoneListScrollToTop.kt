/*
 * Suspends while animating the list scroll back to its first item.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState

suspend fun phoneListScrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
