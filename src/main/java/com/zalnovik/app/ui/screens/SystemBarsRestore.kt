/*
 * Restores system bars when the Compose effect is disposed. In landscape it shows the bars again
 * and lets the window fit them, then any saved bar behavior is put back.
 */
package com.zalnovik.app.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsRestore(
    private val landscape: Boolean,
    private val controller: WindowInsetsControllerCompat?,
    private val window: Window?,
    private val previousBehavior: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        if (landscape) {
            // Возвращаем системные панели, скрытые в альбомной ориентации.
            controller?.show(WindowInsetsCompat.Type.systemBars())
            window?.let { WindowCompat.setDecorFitsSystemWindows(it, true) }
        }
        // A null previousBehavior leaves the controller's behavior unchanged.
        previousBehavior?.let { controller?.systemBarsBehavior = it }
    }
}
