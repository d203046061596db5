/*
 * Undoes immersive window setup on disposal, showing the system bars again and making the window
 * fit its content inside them once more.
 */
package com.zalnovik.app.tv.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestore(
    private val controller: WindowInsetsControllerCompat,
    private val window: Window
) : DisposableEffectResult {
    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }
}
