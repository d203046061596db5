package com.zalnovik.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * Side-effect dell'indicatore di swipe: finché è visibile, osserva la posizione
 * di scroll e lo dismette alla prima vera scroll.
 */
internal suspend fun swipeHintEffect(
    showSwipeHint: MutableState<Boolean>,
    scrollState: ScrollState,
    gestureHintPrefs: SharedPreferences
) {
    // Checked only once on entry: if the hint is already hidden nothing is collected, and hiding
    // it later does not end the collection.
    if (showSwipeHint.value) {
        snapshotFlow { scrollState.value }
            .collect(SwipeHintCollector(gestureHintPrefs, showSwipeHint))
    }
}
