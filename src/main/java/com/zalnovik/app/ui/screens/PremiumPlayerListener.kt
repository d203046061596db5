/*
 * Mirrors ExoPlayer events into Compose state for the premium player screen: buffering, error,
 * pause, and the audio and quality track lists. Every handler does nothing while mpvActive is true
 * or no playback request is set, so the other engine's state and an idle screen are left
 * untouched. Playback errors are passed to advanceCandidate with the error code name.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class PremiumPlayerListener(
    private val mpvActive: State<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val playbackRequest: MutableState<PremiumPlaybackRequest?>,
    private val isBuffering: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isPaused: MutableState<Boolean>,
    private val overlayMode: MutableState<PremiumOverlayMode>,
    private val audioOptions: MutableState<List<PremiumTrackOption>>,
    private val qualityOptions: MutableState<List<PremiumTrackOption>>,
    private val selectedAudioOption: MutableIntState,
    private val selectedQualityOption: MutableIntState
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (mpvActive.value || playbackRequest.value == null) return

        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isBuffering.value = true
            }

            Player.STATE_READY -> {
                isBuffering.value = false
                errorMessage.value = null
                // A ready player that will not start on its own is reported as paused.
                isPaused.value = !exoPlayer.playWhenReady
            }

            // Ending clears only the buffering flag and leaves the pause and error state as they
            // were.
            Player.STATE_ENDED -> {
                isBuffering.value = false
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (mpvActive.value || playbackRequest.value == null) return
        Log.e(
            "PremiumPlayer",
            "Player error code=${error.errorCodeName}"
        )

        advanceCandidate(
            playbackRequest,
            isBuffering,
            errorMessage,
            overlayMode,
            error.errorCodeName
        )
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (mpvActive.value || playbackRequest.value == null) return
        updateTrackOptions(
            audioOptions,
            qualityOptions,
            selectedAudioOption,
            selectedQualityOption,
            tracks
        )
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // This is logged before the guard, so it appears even while mpv is active.
        Log.d(
            "PremiumPlaybackOwner",
            if (isPlaying) "EXO_PLAYING" else "EXO_STOPPED"
        )
        if (mpvActive.value || playbackRequest.value == null) return
        // The player counts as paused only when it is stopped in the ready state, so a stop during
        // buffering or at the end is not shown as paused.
        isPaused.value = !isPlaying && exoPlayer.playbackState == Player.STATE_READY
    }
}
