/*
 * Turns remote-control and keyboard key presses on the premium player screen into changes of
 * shared Compose state and calls on the player. One handler object holds references to the
 * screen's state and forwards them to top-level helpers for channel switching, guide loading,
 * action execution, retrying, pausing and seeking. Most keys first branch on the current overlay
 * mode, so one key can switch channels, move a list focus or open another overlay depending on
 * what is shown. Opening or navigating the action overlay usually also calls keepOverlayAlive so
 * that overlay's hide timer restarts.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumEpgNow
import com.zalnovik.app.data.premium.PremiumProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed wherever a key
 * callback is expected; true means the key was consumed. The MutableState parameters are shared
 * with the screen, so writes here take effect there, while currentChannel, actions, exoPlayer and
 * the list states are plain values fixed when the handler is built. currentChannel therefore does
 * not follow later channel switches unless a new handler is created.
 */
internal class PremiumPlayerKeyHandler(
    private val scope: CoroutineScope,
    private val actions: List<PremiumAction>,
    private val currentChannel: PremiumChannel?,
    private val channels: MutableState<List<PremiumChannel>>,
    private val currentIndex: MutableIntState,
    private val focusedChannelIndex: MutableIntState,
    private val programs: MutableState<List<PremiumProgram>>,
    private val loadedGuideKey: MutableState<String?>,
    private val selectedDayOffset: MutableIntState,
    private val playbackMode: MutableState<PremiumPlaybackMode>,
    private val archiveTitle: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val isPaused: MutableState<Boolean>,
    private val selectedAudioOption: MutableIntState,
    private val selectedQualityOption: MutableIntState,
    private val isBuffering: MutableState<Boolean>,
    private val playbackRequest: MutableState<PremiumPlaybackRequest?>,
    private val audioOptions: MutableState<List<PremiumTrackOption>>,
    private val qualityOptions: MutableState<List<PremiumTrackOption>>,
    private val isLoadingCatalog: MutableState<Boolean>,
    private val officialMpvLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val currentNow: MutableState<PremiumEpgNow>,
    private val overlayHideJob: MutableState<Job?>,
    private val overlayMode: MutableState<PremiumOverlayMode>,
    private val exoPlayer: ExoPlayer,
    private val loadingEpg: MutableState<Boolean>,
    private val focusedProgramIndex: MutableIntState,
    private val epgListState: LazyListState,
    private val channelListState: LazyListState,
    private val focusedActionIndex: MutableIntState,
    private val trackSelector: DefaultTrackSelector,
) : (KeyEvent) -> Boolean {
    // Handles only key-down events and a fixed set of key codes; everything else returns false so
    // it can be handled elsewhere.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // Key-up events are ignored, so each press acts once; holding a key still repeats because
        // Android delivers repeats as further ACTION_DOWN events.
        if (nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
        return when (nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                when (overlayMode.value) {
                    // With no overlay shown, up switches to the previous channel and passes along
                    // all state the switch must reset, such as guide, archive title, error, pause
                    // and track choices.
                    PremiumOverlayMode.NONE -> previousChannel(
                        channels,
                        currentIndex,
                        focusedChannelIndex,
                        programs,
                        loadedGuideKey,
                        selectedDayOffset,
                        playbackMode,
                        archiveTitle,
                        errorMessage,
                        isPaused,
                        selectedAudioOption,
                        selectedQualityOption,
                        currentChannel,
                        isBuffering,
                        playbackRequest,
                        audioOptions,
                        qualityOptions,
                        isLoadingCatalog,
                        officialMpvLauncher,
                        context,
                        scope,
                        currentNow,
                        overlayHideJob,
                        overlayMode,
                    )
                    // From the action overlay, up opens the channel list; currentIndex and
                    // channelListState are passed so the list can start at and scroll to the
                    // playing channel.
                    PremiumOverlayMode.ACTIONS -> openChannels(
                        scope,
                        currentIndex,
                        focusedChannelIndex,
                        overlayMode,
                        channelListState,
                    )
                    PremiumOverlayMode.CHANNELS -> {
                        // Focus stops at the first entry instead of wrapping; the scroll runs in a
                        // coroutine after the index is updated, so the helper reads the new index.
                        val selected = focusedChannelIndex.intValue
                        if (selected > 0) {
                            focusedChannelIndex.intValue = selected - 1
                            scope.launch { scrollChannelListUp(channelListState, focusedChannelIndex) }
                        }
                    }
                    PremiumOverlayMode.EPG -> {
                        // Same clamped move for the guide list, e.g. focus 3 becomes 2 and focus 0
                        // stays 0.
                        val selectedProgram = focusedProgramIndex.intValue
                        if (selectedProgram > 0) {
                            focusedProgramIndex.intValue = selectedProgram - 1
                            scope.launch { scrollEpgListUp(epgListState, focusedProgramIndex) }
                        }
                    }
                }
                // Returned for every overlay mode, even when focus could not move, so arrow keys
                // never fall through while the player has focus.
                true
            }

            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                when (overlayMode.value) {
                    PremiumOverlayMode.NONE -> nextChannel(
                        channels,
                        currentIndex,
                        focusedChannelIndex,
                        programs,
                        loadedGuideKey,
                        selectedDayOffset,
                        playbackMode,
                        archiveTitle,
                        errorMessage,
                        isPaused,
                        selectedAudioOption,
                        selectedQualityOption,
                        currentChannel,
                        isBuffering,
                        playbackRequest,
                        audioOptions,
                        qualityOptions,
                        isLoadingCatalog,
                        officialMpvLauncher,
                        context,
                        scope,
                        currentNow,
                        overlayHideJob,
                        overlayMode,
                    )
                    // From the action overlay, down opens the programme guide for currentChannel.
                    PremiumOverlayMode.ACTIONS -> openEpg(
                        currentChannel,
                        overlayMode,
                        selectedDayOffset,
                        scope,
                        loadedGuideKey,
                        programs,
                        loadingEpg,
                        focusedProgramIndex,
                        epgListState,
                    )
                    PremiumOverlayMode.CHANNELS -> {
                        val selected = focusedChannelIndex.intValue
                        // Stops at the last channel; with an empty list lastIndex is -1, so focus
                        // never moves.
                        if (selected < channels.value.lastIndex) {
                            focusedChannelIndex.intValue = selected + 1
                            scope.launch { scrollChannelListDown(channelListState, focusedChannelIndex) }
                        }
                    }
                    PremiumOverlayMode.EPG -> {
                        val selectedProgram = focusedProgramIndex.intValue
                        // Bounded by the loaded programme list, so focus cannot pass the last
                        // programme even while a new day is loading.
                        if (selectedProgram < programs.value.lastIndex) {
                            focusedProgramIndex.intValue = selectedProgram + 1
                            scope.launch { scrollEpgListDown(epgListState, focusedProgramIndex) }
                        }
                    }
                }
                true
            }

            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                when (overlayMode.value) {
                    // With no overlay, left opens the guide directly, the same call as the GUIDE
                    // key and down in the action overlay.
                    PremiumOverlayMode.NONE -> openEpg(
                        currentChannel,
                        overlayMode,
                        selectedDayOffset,
                        scope,
                        loadedGuideKey,
                        programs,
                        loadingEpg,
                        focusedProgramIndex,
                        epgListState,
                    )
                    PremiumOverlayMode.ACTIONS -> {
                        // Moves through the actions with wrap-around: with three actions, index 0
                        // becomes 2, and 2 becomes 1.
                        focusedActionIndex.intValue = if (focusedActionIndex.intValue <= 0) {
                            actions.lastIndex
                        } else {
                            focusedActionIndex.intValue - 1
                        }
                        keepOverlayAlive(scope, overlayHideJob, overlayMode)
                    }
                    // Left and right both close the channel list back to the action overlay
                    // without calling keepOverlayAlive.
                    PremiumOverlayMode.CHANNELS -> overlayMode.value = PremiumOverlayMode.ACTIONS
                    PremiumOverlayMode.EPG -> {
                        // In the guide, left loads the day at offset + 1, but only while the
                        // offset is below maxArchiveOffset for the channel; nothing happens
                        // without a current channel.
                        currentChannel?.let { channel ->
                            if (selectedDayOffset.intValue < maxArchiveOffset(channel)) {
                                // The target offset is passed separately from selectedDayOffset,
                                // so the new day is given to loadGuide as an argument.
                                loadGuide(scope, selectedDayOffset, loadedGuideKey, programs, loadingEpg, currentChannel, focusedProgramIndex, epgListState, channel, selectedDayOffset.intValue + 1)
                            }
                        }
                    }
                }
                true
            }

            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when (overlayMode.value) {
                    PremiumOverlayMode.NONE -> {
                        // With no overlay, right opens the action overlay and starts its hide
                        // timer.
                        overlayMode.value = PremiumOverlayMode.ACTIONS
                        keepOverlayAlive(scope, overlayHideJob, overlayMode)
                    }
                    PremiumOverlayMode.ACTIONS -> {
                        // Forward wrap-around: the last action goes to 0, any other index advances
                        // by one.
                        focusedActionIndex.intValue = if (focusedActionIndex.intValue >= actions.lastIndex) {
                            0
                        } else {
                            focusedActionIndex.intValue + 1
                        }
                        keepOverlayAlive(scope, overlayHideJob, overlayMode)
                    }
                    PremiumOverlayMode.CHANNELS -> overlayMode.value = PremiumOverlayMode.ACTIONS
                    PremiumOverlayMode.EPG -> {
                        // Right moves the guide back toward offset 0 and stops there, e.g. offset
                        // 2 loads 1, and offset 0 does nothing.
                        currentChannel?.let { channel ->
                            if (selectedDayOffset.intValue > 0) {
                                loadGuide(scope, selectedDayOffset, loadedGuideKey, programs, loadingEpg, currentChannel, focusedProgramIndex, epgListState, channel, selectedDayOffset.intValue - 1)
                            }
                        }
                    }
                }
                true
            }

            // Centre and Enter are treated alike.
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            -> {
                when (overlayMode.value) {
                    PremiumOverlayMode.NONE -> {
                        overlayMode.value = PremiumOverlayMode.ACTIONS
                        keepOverlayAlive(scope, overlayHideJob, overlayMode)
                    }
                    PremiumOverlayMode.ACTIONS -> {
                        // The retry reuses the stored request's candidates, live flag, programme
                        // and alias, and passes 0 as the start index, so it starts again from the
                        // first candidate.
                        if (errorMessage.value != null) {
                            // After an error, confirm retries the last playback request
                            playbackRequest.value?.let { requestPlayback(currentChannel, errorMessage, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, context, it.candidates, it.live, it.program, 0, it.channelAlias) }
                        } else {
                            // Without an error, confirm runs the focused action; executeAction
                            // gets almost all handler state because actions can open lists, seek,
                            // pause, change tracks or switch playback.
                            executeAction(focusedActionIndex, scope, currentIndex, focusedChannelIndex, overlayMode, channelListState, currentChannel, selectedDayOffset, loadedGuideKey, programs, loadingEpg, focusedProgramIndex, epgListState, exoPlayer, playbackRequest, playbackMode, context, isPaused, overlayHideJob, archiveTitle, errorMessage, selectedAudioOption, selectedQualityOption, isBuffering, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, currentNow, trackSelector)
                        }
                    }
                    // Plays the channel under the list focus, which may differ from currentIndex
                    // until this call.
                    PremiumOverlayMode.CHANNELS -> playChannelAt(channels, currentIndex, focusedChannelIndex, programs, loadedGuideKey, selectedDayOffset, playbackMode, archiveTitle, errorMessage, isPaused, selectedAudioOption, selectedQualityOption, currentChannel, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, context, scope, currentNow, overlayHideJob, overlayMode, focusedChannelIndex.intValue)
                    PremiumOverlayMode.EPG -> {
                        // getOrNull makes confirm a no-op when the guide is empty or the focus
                        // index is out of range for the loaded list.
                        programs.value.getOrNull(focusedProgramIndex.intValue)?.let { program ->
                            playArchiveProgram(currentChannel, context, playbackMode, archiveTitle, errorMessage, isPaused, selectedAudioOption, selectedQualityOption, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, scope, currentNow, overlayHideJob, overlayMode, program)
                        }
                    }
                }
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Works in every overlay mode; playbackRequest and the overlay state are passed so
                // the helper can read the current request and update the overlay.
                togglePause(exoPlayer, playbackRequest, isPaused, scope, overlayHideJob, overlayMode)
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Media rewind and fast-forward move by 60_000 ms, i.e. one minute, in either
                // direction; playbackMode is passed so seekBy can account for the current playback
                // mode.
                seekBy(exoPlayer, playbackRequest, playbackMode, context, isPaused, scope, overlayHideJob, overlayMode, -60_000L)
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(exoPlayer, playbackRequest, playbackMode, context, isPaused, scope, overlayHideJob, overlayMode, 60_000L)
                true
            }

            android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Channel keys ignore the overlay mode and always switch channels, unlike up and
                // down, which switch only when no overlay is shown.
                previousChannel(channels, currentIndex, focusedChannelIndex, programs, loadedGuideKey, selectedDayOffset, playbackMode, archiveTitle, errorMessage, isPaused, selectedAudioOption, selectedQualityOption, currentChannel, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, context, scope, currentNow, overlayHideJob, overlayMode)
                true
            }

            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                nextChannel(channels, currentIndex, focusedChannelIndex, programs, loadedGuideKey, selectedDayOffset, playbackMode, archiveTitle, errorMessage, isPaused, selectedAudioOption, selectedQualityOption, currentChannel, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, context, scope, currentNow, overlayHideJob, overlayMode)
                true
            }

            android.view.KeyEvent.KEYCODE_MENU,
            android.view.KeyEvent.KEYCODE_INFO,
            -> {
                // Menu and Info jump straight to the action overlay from any mode, including the
                // channel list or guide.
                overlayMode.value = PremiumOverlayMode.ACTIONS
                keepOverlayAlive(scope, overlayHideJob, overlayMode)
                true
            }

            android.view.KeyEvent.KEYCODE_GUIDE -> {
                // The Guide key opens the programme guide from any overlay mode.
                openEpg(currentChannel, overlayMode, selectedDayOffset, scope, loadedGuideKey, programs, loadingEpg, focusedProgramIndex, epgListState)
                true
            }

            else -> false
        }
    }
}
