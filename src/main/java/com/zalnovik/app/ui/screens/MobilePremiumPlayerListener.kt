/*
 * Mirrors ExoPlayer events into Compose state. Buffering or idle counts as loading, each new track
 * set is published, and a playback error ends loading and stores a fixed message.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class MobilePremiumPlayerListener(
    private val loadingState: MutableState<Boolean>,
    private val tracksState: MutableState<Tracks>,
    private val errorState: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Any other state, such as ready or ended, clears the loading flag.
        setLoading(loadingState, state == Player.STATE_BUFFERING || state == Player.STATE_IDLE)
    }

    override fun onTracksChanged(value: Tracks) {
        setTracks(tracksState, value)
    }

    override fun onPlayerError(e: PlaybackException) {
        setLoading(loadingState, false)
        setError(errorState, "Не удалось воспроизвести канал. Повторите попытку.")
    }
}
