/*
 * Puts a saved callback back on a window when a disposable effect ends, and does nothing if either
 * is null.
 */
package com.zalnovik.app.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class WindowCallbackRestorer(
    private val window: android.view.Window?,
    private val originalCallback: Window.Callback?
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && originalCallback != null) {
            window.callback = originalCallback
        }
    }
}
