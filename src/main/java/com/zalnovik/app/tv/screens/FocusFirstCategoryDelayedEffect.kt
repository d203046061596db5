package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Same steps as FocusFirstCategoryEffect, but waits 220 ms instead of 150 ms before requesting
 * focus.
 */
private class FocusFirstCategoryDelayedEffect(
    private val listState: LazyListState,
    private val firstCategoryFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
        // Give the list time to lay out before moving focus; focus failures are ignored.
        delay(220L)
        runCatching { firstCategoryFocus.requestFocus() }
        return Unit
    }
}
