package com.zalnovik.app.ui.screens

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the animator-duration [ContentObserver] on dispose. */
private class MotionObserverDisposable(
    private val context: Context,
    private val observer: ContentObserver,
) : DisposableEffectResult {
    /**
     * Unregistering stops further callbacks that would write into a discarded motion state.
     */
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
