/*
 * Bridges ExoPlayer callbacks into two Compose states, so recomposition reacts when the trailer is
 * ready or has failed.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Слушает состояние воспроизведения трейлера: готовность и ошибку.
 */
class HeroTrailerListener internal constructor(
    private val videoReady: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Only READY sets the flag; buffering, idle or ended states never clear it.
        if (state == Player.STATE_READY) videoReady.value = true
    }

    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
        // Cleared so that an earlier READY does not keep the video shown after a failure.
        videoReady.value = false
    }
}
