package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

/** Dopo una breve attesa porta la lista EPG qualche riga prima dell'indice dato. */
private suspend fun scrollEpgAfterDelay(epgListState: LazyListState, idx: Int) {
    delay(180)
    // Leaves four rows above idx, clamped at 0: idx 2 scrolls to 0, idx 10 to 6.
    val target = maxOf(0, idx - 4)
    epgListState.scrollToItem(target, scrollOffset = 0)
}
