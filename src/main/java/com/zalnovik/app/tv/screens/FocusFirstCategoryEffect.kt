package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class FocusFirstCategoryEffect(
    private val listState: LazyListState,
    private val firstCategoryFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Scroll before focusing. Item 0 must be composed for its requester to be attached, or
        // requestFocus throws.
        listState.scrollToItem(0)
        // Give the list time to lay out before moving focus; focus failures are ignored.
        delay(150L)
        runCatching { firstCategoryFocus.requestFocus() }
        return Unit
    }
}
