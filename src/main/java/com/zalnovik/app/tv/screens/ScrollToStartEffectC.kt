/*
 * Suspend function that snaps the lazy list to its first item at once; the scope argument is not
 * used.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class ScrollToStartEffectC(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0); return Unit
    }
}
