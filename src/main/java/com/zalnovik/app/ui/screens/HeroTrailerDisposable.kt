/*
 * Returned from a DisposableEffect, so leaving composition detaches the trailer listener and tears
 * the player down.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Останавливает и освобождает ExoPlayer. */
class HeroTrailerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: HeroTrailerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so stopping and releasing the player send no callbacks into the Compose
        // states.
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
