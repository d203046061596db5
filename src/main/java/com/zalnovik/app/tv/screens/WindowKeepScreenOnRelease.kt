/*
 * Clears the keep-screen-on window flag on disposal so the display can sleep again, ignoring a
 * null window.
 */
package com.zalnovik.app.tv.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class WindowKeepScreenOnRelease(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
