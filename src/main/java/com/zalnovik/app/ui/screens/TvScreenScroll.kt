/*
 * Jumps a lazy list to its first item without animation; it must be called from a coroutine.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

			suspend fun scrollListToStart(listState: LazyListState) = listState.scrollToItem(0)
