/*
 * Suspends for 500 ms, then sets the UI flag to true.
 */
package com.zalnovik.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showUiAfterDelay(
    showUI: MutableState<Boolean>
) {
    delay(500)
    showUI.value = true
}
