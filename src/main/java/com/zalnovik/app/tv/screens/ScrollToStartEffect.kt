/*
 * Suspend function that jumps the lazy list to its first item without animation, ignoring the
 * scope it is given.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class ScrollToStartEffect(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0); return Unit
    }
}
