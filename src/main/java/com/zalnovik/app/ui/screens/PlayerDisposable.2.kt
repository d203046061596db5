/*
 * Undoes a player screen's setup when its Compose effect is disposed. It stops observing the
 * lifecycle, detaches and releases the ExoPlayer, and restores the orientation and keep-screen-on
 * state captured beforehand.
 */
package com.zalnovik.app.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val diagnostics: MobilePremiumPlaybackDiagnostics,
    private val listener: MobilePremiumPlayerListener,
    private val oldOrientation: Int?,
    private val oldFlags: Int,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Отписываемся от плеера и освобождаем его ресурсы.
        player.removeAnalyticsListener(diagnostics)
        player.removeListener(listener)
        // Listeners are removed first, because after release the player cannot be used again.
        player.release()
        oldOrientation?.let { activity?.requestedOrientation = it }
        // Keep-screen-on is cleared only if oldFlags lacked it, so a window that already had the
        // flag keeps it.
        if ((oldFlags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
