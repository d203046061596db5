/*
 * Reacts to ExoPlayer callbacks by writing into Compose state shared with the TV player screen.
 * Track, video-size and first-frame events are only logged. A READY state clears the error text
 * and starts a queued archive program if the live stream is seekable. Playback start re-arms the
 * channel-info hide timer. Player errors schedule a delayed replay of the current channel through
 * playChannel.
 */
package com.zalnovik.app.tv.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram
import com.zalnovik.app.utils.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns no state of its own. Every MutableState and Job holder belongs to the caller, so the screen
 * sees each write made here. The states are passed on unchanged to playArchiveProgram and
 * playChannel.
 */
private class PlayerEventListener(
    private val errorMessageState: MutableState<String?>,
    private val pendingArchiveProgramState: MutableState<TvProgram?>,
    private val exo: ExoPlayer,
    private val currentChannelState: MutableState<TvChannel?>,
    private val playerState: MutableState<ExoPlayer?>,
    private val context: Context,
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory,
    private val archiveModeState: MutableState<Boolean>,
    private val currentProgramState: MutableState<TvProgram?>,
    private val archiveTitleState: MutableState<String>,
    private val focusedActionIndexState: MutableState<Int>,
    private val overlayModeState: MutableState<PlayerOverlayMode>,
    private val scope: CoroutineScope,
    private val overlayActivityTickState: MutableState<Int>,
    private val showChannelInfoState: MutableState<Boolean>,
    private val hideInfoJobState: MutableState<Job?>,
    private val rootFocusRequester: FocusRequester,
    private val reconnectJobState: MutableState<Job?>,
    private val pendingPlayChannelState: MutableState<TvChannel?>,
    private val lastPlayChannelIdState: MutableState<Int?>
) : Player.Listener {
    /**
     * Builds one description per track for audio and video groups, listing support and selection.
     * Groups of other types are ignored.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val audioTracks = mutableListOf<String>()
        val videoTracks = mutableListOf<String>()

        tracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    audioTracks += "audio mime=${format.sampleMimeType}, codecs=${format.codecs}, lang=${format.language}, supported=${group.isTrackSupported(index)}, selected=${group.isTrackSelected(index)}"
                }
            }

            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    videoTracks += "video mime=${format.sampleMimeType}, codecs=${format.codecs}, size=${format.width}x${format.height}, supported=${group.isTrackSupported(index)}, selected=${group.isTrackSelected(index)}"
                }
            }
        }

        // When a list is empty, a fixed message is logged instead of an empty string. Otherwise
        // the entries are joined with " | ".
        Log.d("ZALNOVIK_AUDIO_TRACKS", if (audioTracks.isEmpty()) "Аудиодорожек нет" else audioTracks.joinToString(" | "))
        Log.d("ZALNOVIK_VIDEO_TRACKS", if (videoTracks.isEmpty()) "Видеодорожек нет" else videoTracks.joinToString(" | "))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Display aspect ratio takes the pixel aspect into account. For example, 1920x1080 with a
        // pixel ratio of 1.0 gives about 1.78. A height of 0 reports 0 instead of an infinite or
        // NaN value.
        val ratio = if (videoSize.height == 0) 0f else (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height
        Log.d("ZALNOVIK_VIDEO_SIZE", "video=${videoSize.width}x${videoSize.height}, ratio=$ratio")
    }

    override fun onRenderedFirstFrame() {
        Log.d("ZALNOVIK_FIRST_FRAME", "Первый кадр видео отрисован")
    }

    /**
     * Only STATE_READY is handled. Buffering, idle and ended states leave all state unchanged.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            errorMessageState.value = null

            // A program queued while the live stream was loading is started only once the player
            // is ready and seekability is known.
            val program = pendingArchiveProgramState.value
            if (program != null) {
                val player = exo
                // Cleared before branching, so the program is dropped whether or not the archive
                // starts. Otherwise it would still be set on the next READY event and the archive
                // would start again.
                pendingArchiveProgramState.value = null

                if (player.isCurrentMediaItemSeekable) {
                    playArchiveProgram(
                        currentChannelState = currentChannelState,
                        playerState = playerState,
                        context = context,
                        httpDataSourceFactory = httpDataSourceFactory,
                        archiveModeState = archiveModeState,
                        currentProgramState = currentProgramState,
                        archiveTitleState = archiveTitleState,
                        focusedActionIndexState = focusedActionIndexState,
                        overlayModeState = overlayModeState,
                        scope = scope,
                        overlayActivityTickState = overlayActivityTickState,
                        showChannelInfoState = showChannelInfoState,
                        hideInfoJobState = hideInfoJobState,
                        rootFocusRequester = rootFocusRequester,
                        pendingArchiveProgramState = pendingArchiveProgramState,
                        errorMessageState = errorMessageState,
                        reconnectJobState = reconnectJobState,
                        pendingPlayChannelState = pendingPlayChannelState,
                        lastPlayChannelIdState = lastPlayChannelIdState,
                        program = program
                    )
                } else {
                    // The queued program is already cleared here, so the archive request is
                    // dropped and is not retried.
                    context.toast("Архив недоступен")
                }
            }
        }
    }

    /**
     * Pausing does not cancel the timer. Each switch to playing cancels the previous hide job
     * first, so only the newest timer can hide the info.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            hideInfoJobState.value?.cancel()
            hideInfoJobState.value = scope.launch {
                hideChannelInfoLater(showChannelInfoState)
            }
        }
    }

    /**
     * The error is logged and sent to analytics before the retry is scheduled.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("ZALNOVIK_PLAYER_ERROR", "Ошибка плеера: ${error.errorCodeName}, message=${error.message}", error)
        Analytics.playerError("ExoPlayer TV error: ${error.errorCodeName} / ${error.message}")
        // Cancelling the old job keeps repeated errors from stacking several reconnects. Only the
        // latest one runs.
        reconnectJobState.value?.cancel()
        errorMessageState.value = "Переподключение..."

        // Retry the current channel after a short pause
        reconnectJobState.value = scope.launch {
            // The channel is read after the 1500 ms pause, so a channel switch during the wait is
            // respected. If no channel is set by then, nothing replays and the reconnect message
            // stays.
            delay(1500)
            currentChannelState.value?.let { channel ->
                playChannel(
                    errorMessageState = errorMessageState,
                    reconnectJobState = reconnectJobState,
                    playerState = playerState,
                    pendingPlayChannelState = pendingPlayChannelState,
                    lastPlayChannelIdState = lastPlayChannelIdState,
                    httpDataSourceFactory = httpDataSourceFactory,
                    channel = channel,
                    clearPlaylist = true
                )
            }
        }
    }
}
