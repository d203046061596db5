/*
 * Tears down a player when its Compose disposable effect leaves composition: it cancels any
 * pending overlay-hide job, detaches the listener and unregisters from PremiumPlaybackOwner before
 * releasing the player.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.zalnovik.app.player.PremiumPlaybackOwner

import kotlinx.coroutines.Job

class PlayerDisposeResult(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val overlayHideJobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        val job by overlayHideJobDelegate
        job?.cancel()
        // Detaching and unregistering happen before release(), which must stay the final call.
        exoPlayer.removeListener(listener)
        PremiumPlaybackOwner.unregister(exoPlayer)
        exoPlayer.release()
    }
}
