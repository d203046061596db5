/*
 * Collects scroll offsets and calls dismissSwipeHintForever with the prefs and state once an
 * offset goes above 18.
 */
package com.zalnovik.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Dismette l'indicatore di swipe alla prima vera scroll (>18px).
 */
internal class SwipeHintCollector(
    private val gestureHintPrefs: SharedPreferences,
    private val showSwipeHint: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The comparison is strict, so 18 keeps the hint and 19 dismisses it.
        if (value > 18) {
            dismissSwipeHintForever(gestureHintPrefs, showSwipeHint)
        }
    }
}
