/*
 * Cleanup for a Compose DisposableEffect: when it leaves composition, it cancels any running
 * search job and hides the keyboard.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SearchDisposableEffect(
    private val searchJob: MutableState<kotlinx.coroutines.Job?>,
    private val isTv: Boolean,
    private val context: android.content.Context,
    private val view: android.view.View,
    private val tvKeyboardEnabled: androidx.compose.runtime.MutableState<Boolean>,
    ) : DisposableEffectResult {
    
    override fun dispose() {
        // A null job means no search is running, so nothing is cancelled.
        searchJob.value?.cancel()
        
        hideKeyboard(isTv, context, view, tvKeyboardEnabled)
    }
}
