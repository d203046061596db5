package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scrolls the date carousel so the item attached to [bringIntoView] becomes visible.
 */
@OptIn(ExperimentalFoundationApi::class)
private suspend fun bringSelectedDateIntoView(bringIntoView: BringIntoViewRequester) {
    // Suspends until the scroll finishes; call it from a coroutine tied to the composition.
    bringIntoView.bringIntoView()
}
