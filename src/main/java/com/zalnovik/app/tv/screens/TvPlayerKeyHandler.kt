/*
 * Turns key-down events from a remote or keyboard on the player screen into moves through an
 * overlay state machine (NONE, ACTIONS, EPG, CHANNELS) and into playback commands. The handler
 * owns no state of its own. It reads and writes the caller's Compose states, list scroll states,
 * focus requesters and player, and passes them to helpers such as previousChannel, openEPG, seekBy
 * and togglePlayPause, which do the work. Most branches end by asking for root focus again, so
 * later keys come back to this handler. Returning true consumes the key, and returning false lets
 * outer handling act on it.
 */
package com.zalnovik.app.tv.screens

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zalnovik.app.tv.data.TvRepository
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements the function type (KeyEvent) -> Boolean, so an instance can be passed wherever
 * Compose expects a key-event lambda. Every constructor parameter is a reference to an object the
 * caller owns. Writes made here or in the helpers are therefore the same states the screen reads
 * and recomposes from. isTv and isPhone change behaviour only where they are passed or checked
 * below.
 */
private class TvPlayerKeyHandler(
    private val isTv: Boolean,
    private val scope: CoroutineScope,
    private val overlayMode: MutableState<PlayerOverlayMode>,
    private val channelSearchFocused: MutableState<Boolean>,
    private val rootFocusRequester: FocusRequester,
    private val isPhone: Boolean,
    private val isPhoneFullscreen: MutableState<Boolean>,
    private val overlayActivityTick: MutableState<Int>,
    private val channelSearchFocusRequester: FocusRequester,
    private val focusedEpgIndex: MutableState<Int>,
    private val epgListState: LazyListState,
    private val focusedActionIndex: MutableState<Int>,
    private val allChannels: MutableState<List<TvChannel>>,
    private val currentIndex: MutableState<Int>,
    private val focusedCarouselIndex: MutableState<Int>,
    private val currentChannel: MutableState<TvChannel?>,
    private val archiveMode: MutableState<Boolean>,
    private val archiveTitle: MutableState<String>,
    private val pendingArchiveProgram: MutableState<TvProgram?>,
    private val programs: MutableState<List<TvProgram>>,
    private val currentProgram: MutableState<TvProgram?>,
    private val loadingEpg: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val reconnectJob: MutableState<Job?>,
    private val player: MutableState<ExoPlayer?>,
    private val pendingPlayChannel: MutableState<TvChannel?>,
    private val lastPlayChannelId: MutableState<Int?>,
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory,
    private val epgJob: MutableState<Job?>,
    private val repo: TvRepository,
    private val showChannelInfo: MutableState<Boolean>,
    private val hideInfoJob: MutableState<Job?>,
    private val carouselState: LazyListState,
    private val visibleChannelIndexes: MutableState<List<Int>>,
    private val context: Context,
    private val isPlaybackPaused: MutableState<Boolean>,
    private val favoriteIds: MutableState<Set<String>>
) : (KeyEvent) -> Boolean {
    // Dispatches on the key code first and then on the current overlay mode, so one key does
    // different things at different overlay levels. Branches that do not return early fall through
    // to the final return true.
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Only ACTION_DOWN is handled, so one press does not act twice on its up event.
        // Auto-repeat down events still arrive, and each one counts as another step.
        if (native.action != AndroidKeyEvent.ACTION_DOWN) return false
        // While the channel search field has focus, only Back and Down are taken. They move focus
        // back to the root. Every other key returns false so the text field can receive typing and
        // its own navigation.
        if (overlayModeValue(overlayMode) == PlayerOverlayMode.CHANNELS && channelSearchFocusedValue(channelSearchFocused)) {
            when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_BACK,
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    setChannelSearchFocused(channelSearchFocused, false)
                    requestRootFocusLater(scope, rootFocusRequester)
                    return true
                }
            }
            return false
        }
        when (native.keyCode) {
            AndroidKeyEvent.KEYCODE_BACK -> {
                // On a phone in fullscreen, Back first leaves fullscreen. If that helper reports
                // it acted, the overlay is left as it is.
                if (exitPhoneFullscreen(isPhone, isPhoneFullscreen, overlayMode, overlayActivityTick, scope, rootFocusRequester)) return true
                // Back moves the overlay one level outward: EPG or CHANNELS go to ACTIONS, and
                // ACTIONS goes to NONE. With nothing shown the key is not consumed, so an outer
                // handler can deal with it.
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG, PlayerOverlayMode.CHANNELS -> {
                        setOverlayMode(overlayMode, PlayerOverlayMode.ACTIONS)
                        requestRootFocusLater(scope, rootFocusRequester)
                        return true
                    }
                    PlayerOverlayMode.ACTIONS -> {
                        setOverlayMode(overlayMode, PlayerOverlayMode.NONE)
                        requestRootFocusLater(scope, rootFocusRequester)
                        return true
                    }
                    PlayerOverlayMode.NONE -> return false
                }
            }

            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                // On TV, Up inside the channel carousel moves focus into the search field. On
                // other devices it falls into the mode switch below, where CHANNELS returns to
                // ACTIONS.
                if (overlayModeValue(overlayMode) == PlayerOverlayMode.CHANNELS && isTv) {
                    requestChannelSearchFocusLater(isTv, scope, channelSearchFocusRequester)
                    return true
                }
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG -> {
                        // Up in the guide moves the selection one programme earlier and stops at
                        // index 0. The scroll is launched in the scope because scrolling a
                        // LazyListState is a suspending call.
                        if (focusedEpgIndexValue(focusedEpgIndex) > 0) {
                            setFocusedEpgIndex(focusedEpgIndex, focusedEpgIndexValue(focusedEpgIndex) - 1)
                            scope.launch { scrollEpgPrevious(epgListState, focusedEpgIndex) }
                        }
                    }
                    PlayerOverlayMode.CHANNELS -> {
                        setOverlayMode(overlayMode, PlayerOverlayMode.ACTIONS)
                        // Coming back from the channels overlay focuses action 2, which the Enter
                        // mapping below uses to open channels.
                        setFocusedActionIndex(focusedActionIndex, 2)
                    }
                    PlayerOverlayMode.ACTIONS -> {
                        // In ACTIONS, Up switches to the previous channel. From NONE it first
                        // shows the actions overlay and then switches. Up and Down on bare video
                        // therefore change channels.
                        previousChannel(allChannels, currentIndex, scope, focusedCarouselIndex, currentChannel, archiveMode, archiveTitle, pendingArchiveProgram, programs, currentProgram, loadingEpg, errorMessage, reconnectJob, player, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, epgJob, repo, isTv, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester, carouselState)
                    }
                    PlayerOverlayMode.NONE -> {
                        setOverlayMode(overlayMode, PlayerOverlayMode.ACTIONS)
                        previousChannel(allChannels, currentIndex, scope, focusedCarouselIndex, currentChannel, archiveMode, archiveTitle, pendingArchiveProgram, programs, currentProgram, loadingEpg, errorMessage, reconnectJob, player, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, epgJob, repo, isTv, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester, carouselState)
                    }
                }
                // Up and Down have no explicit return and reach the final return true after root
                // focus is requested.
                requestRootFocusLater(scope, rootFocusRequester)
            }

            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG -> {
                        // The upper bound is programs.size - 1. With an empty guide that is -1, so
                        // the selection never moves.
                        if (focusedEpgIndexValue(focusedEpgIndex) < programsValue(programs).size - 1) {
                            setFocusedEpgIndex(focusedEpgIndex, focusedEpgIndexValue(focusedEpgIndex) + 1)
                            scope.launch { scrollEpgNext(epgListState, focusedEpgIndex) }
                        }
                    }
                    // Down from CHANNELS returns to ACTIONS but leaves focusedActionIndex
                    // unchanged, unlike Up.
                    PlayerOverlayMode.CHANNELS -> setOverlayMode(overlayMode, PlayerOverlayMode.ACTIONS)
                    PlayerOverlayMode.ACTIONS -> {
                        openChannels(scope, overlayMode, channelSearchFocused, currentIndex, focusedCarouselIndex, visibleChannelIndexes, allChannels, carouselState, rootFocusRequester)
                    }
                    PlayerOverlayMode.NONE -> {
                        setOverlayMode(overlayMode, PlayerOverlayMode.ACTIONS)
                        // Down with no overlay shows actions and moves to the next channel, the
                        // mirror of Up.
                        nextChannel(allChannels, currentIndex, scope, focusedCarouselIndex, currentChannel, archiveMode, archiveTitle, pendingArchiveProgram, programs, currentProgram, loadingEpg, errorMessage, reconnectJob, player, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, epgJob, repo, isTv, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester, carouselState)
                    }
                }
                requestRootFocusLater(scope, rootFocusRequester)
            }

            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG -> {
                        if (focusedEpgIndexValue(focusedEpgIndex) > 0) {
                            setFocusedEpgIndex(focusedEpgIndex, focusedEpgIndexValue(focusedEpgIndex) - 1)
                            scope.launch { scrollEpgPreviousFromLeft(epgListState, focusedEpgIndex) }
                        }
                    }
                    PlayerOverlayMode.CHANNELS -> {
                        // Carousel movement works on positions within the visible index list,
                        // which falls back to every channel index when empty. Example: visible [3,
                        // 7, 9] with focus on 7 gives position 1, and Left selects position 0,
                        // which is channel index 3. A focused index missing from the list counts
                        // as position 0.
                        val carouselIndexes = visibleChannelIndexesValue(visibleChannelIndexes).ifEmpty { channelsValue(allChannels).indices.toList() }
                        val currentPosition = carouselIndexes.indexOf(focusedCarouselIndexValue(focusedCarouselIndex)).takeIf { it >= 0 } ?: 0
                        // The position is floored at 0. Left on the first entry re-selects it and
                        // still refreshes the overlay activity tick.
                        val nextPosition = (currentPosition - 1).coerceAtLeast(0)
                        // getOrNull yields nothing when both the visible list and the channel list
                        // are empty, so focus and scroll are left untouched.
                        carouselIndexes.getOrNull(nextPosition)?.let { nextIndex ->
                            setFocusedCarouselIndex(focusedCarouselIndex, nextIndex)
                            keepOverlayAlive(overlayActivityTick)
                            // The scroll target is the position in the visible list, not the
                            // channel index stored as focus.
                            scope.launch { scrollCarouselToPrevious(carouselState, nextPosition) }
                        }
                    }
                    PlayerOverlayMode.ACTIONS -> {
                        // Left moves through the action buttons toward index 0 and stops there.
                        setFocusedActionIndex(focusedActionIndex, (focusedActionIndexValue(focusedActionIndex) - 1).coerceAtLeast(0))
                    }
                    PlayerOverlayMode.NONE -> {
                        // With no overlay, Left opens the programme guide and Right opens the
                        // channel carousel.
                        openEPG(scope, overlayMode, currentProgram, programs, focusedEpgIndex, epgListState, rootFocusRequester)
                    }
                }
                requestRootFocusLater(scope, rootFocusRequester)
                return true
            }

            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG -> {
                        if (focusedEpgIndexValue(focusedEpgIndex) < programsValue(programs).size - 1) {
                            setFocusedEpgIndex(focusedEpgIndex, focusedEpgIndexValue(focusedEpgIndex) + 1)
                            scope.launch { scrollEpgNextFromRight(epgListState, focusedEpgIndex) }
                        }
                    }
                    PlayerOverlayMode.CHANNELS -> {
                        val carouselIndexes = visibleChannelIndexesValue(visibleChannelIndexes).ifEmpty { channelsValue(allChannels).indices.toList() }
                        val currentPosition = carouselIndexes.indexOf(focusedCarouselIndexValue(focusedCarouselIndex)).takeIf { it >= 0 } ?: 0
                        // The bound is floored at 0 so it is never negative for an empty list.
                        // Example: visible [3, 7, 9] with focus on 9 gives position 2, and min(3,
                        // 2) keeps the focus on 9.
                        val nextPosition = (currentPosition + 1).coerceAtMost((carouselIndexes.size - 1).coerceAtLeast(0))
                        carouselIndexes.getOrNull(nextPosition)?.let { nextIndex ->
                            setFocusedCarouselIndex(focusedCarouselIndex, nextIndex)
                            keepOverlayAlive(overlayActivityTick)
                            scope.launch { scrollCarouselToNext(carouselState, nextPosition) }
                        }
                    }
                    PlayerOverlayMode.ACTIONS -> {
                        // Archive playback has seven action buttons (0 to 6) and live playback has
                        // five (0 to 4). This matches the Enter mappings below.
                        val maxAction = if (isArchiveMode(archiveMode)) 6 else 4
                        setFocusedActionIndex(focusedActionIndex, (focusedActionIndexValue(focusedActionIndex) + 1).coerceAtMost(maxAction))
                    }
                    PlayerOverlayMode.NONE -> {
                        openChannels(scope, overlayMode, channelSearchFocused, currentIndex, focusedCarouselIndex, visibleChannelIndexes, allChannels, carouselState, rootFocusRequester)
                    }
                }
                requestRootFocusLater(scope, rootFocusRequester)
                return true
            }

            AndroidKeyEvent.KEYCODE_ENTER,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
            AndroidKeyEvent.KEYCODE_DPAD_CENTER -> {
                when (overlayModeValue(overlayMode)) {
                    PlayerOverlayMode.EPG -> {
                        val programList = programsValue(programs)
                        // The focused index is checked against the current list, which may have
                        // been replaced since the focus was set.
                        if (focusedEpgIndexValue(focusedEpgIndex) in programList.indices) {
                            selectProgramFromEPG(programs, currentProgram, currentChannel, player, context, httpDataSourceFactory, archiveMode, archiveTitle, focusedActionIndex, overlayMode, scope, overlayActivityTick, showChannelInfo, hideInfoJob, rootFocusRequester, pendingArchiveProgram, errorMessage, reconnectJob, pendingPlayChannel, lastPlayChannelId, isPlaybackPaused, programsValue(programs)[focusedEpgIndexValue(focusedEpgIndex)])
                        }
                    }
                    PlayerOverlayMode.CHANNELS -> {
                        // focusedCarouselIndex holds an index into allChannels, not a carousel
                        // position, so it is checked against the full channel list.
                        if (focusedCarouselIndexValue(focusedCarouselIndex) in channelsValue(allChannels).indices) {
                            playChannelByIndex(scope, allChannels, currentIndex, focusedCarouselIndex, currentChannel, archiveMode, archiveTitle, pendingArchiveProgram, programs, currentProgram, loadingEpg, errorMessage, reconnectJob, player, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, epgJob, repo, isTv, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester, carouselState, focusedCarouselIndexValue(focusedCarouselIndex))
                        }
                    }
                    PlayerOverlayMode.ACTIONS -> {
                        if (isArchiveMode(archiveMode)) {
                            // Archive actions: favorite, EPG, channels, rewind, live, forward, play/pause
                            when (focusedActionIndexValue(focusedActionIndex)) {
                                0 -> currentChannelValue(currentChannel)?.let { toggleFavorite(context, favoriteIds, currentChannel, allChannels, currentIndex, focusedCarouselIndex, scope, rootFocusRequester, it) }
                                1 -> openEPG(scope, overlayMode, currentProgram, programs, focusedEpgIndex, epgListState, rootFocusRequester)
                                2 -> openChannels(scope, overlayMode, channelSearchFocused, currentIndex, focusedCarouselIndex, visibleChannelIndexes, allChannels, carouselState, rootFocusRequester)
                                // Each seek button moves 60,000 ms, one minute, back or forward.
                                3 -> seekBy(player, overlayActivityTick, archiveMode, context, isPlaybackPaused, programs, currentProgram, archiveTitle, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester, -60_000L)
                                4 -> goLive(player, isPlaybackPaused, archiveMode, archiveTitle, programs, currentProgram, focusedActionIndex, scope, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester)
                                5 -> seekBy(player, overlayActivityTick, archiveMode, context, isPlaybackPaused, programs, currentProgram, archiveTitle, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester, 60_000L)
                                6 -> togglePlayPause(player, overlayActivityTick, isPlaybackPaused, errorMessage, currentChannel, reconnectJob, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, archiveMode, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester)
                            }
                        } else {
                            // Live actions: favourite, EPG, channels, go live, play/pause. There
                            // are no seek buttons, so go live and play/pause sit at 3 and 4
                            // instead of 4 and 6.
                            when (focusedActionIndexValue(focusedActionIndex)) {
                                0 -> currentChannelValue(currentChannel)?.let { toggleFavorite(context, favoriteIds, currentChannel, allChannels, currentIndex, focusedCarouselIndex, scope, rootFocusRequester, it) }
                                1 -> openEPG(scope, overlayMode, currentProgram, programs, focusedEpgIndex, epgListState, rootFocusRequester)
                                2 -> openChannels(scope, overlayMode, channelSearchFocused, currentIndex, focusedCarouselIndex, visibleChannelIndexes, allChannels, carouselState, rootFocusRequester)
                                3 -> goLive(player, isPlaybackPaused, archiveMode, archiveTitle, programs, currentProgram, focusedActionIndex, scope, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester)
                                4 -> togglePlayPause(player, overlayActivityTick, isPlaybackPaused, errorMessage, currentChannel, reconnectJob, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, archiveMode, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester)
                            }
                        }
                    }
                    PlayerOverlayMode.NONE -> {
                        // Enter with nothing shown only opens the actions overlay and triggers no
                        // action.
                        openActions(overlayMode, scope, overlayActivityTick, showChannelInfo, hideInfoJob, rootFocusRequester, wake = true)
                    }
                }
                requestRootFocusLater(scope, rootFocusRequester)
                return true
            }

            AndroidKeyEvent.KEYCODE_MENU,
            AndroidKeyEvent.KEYCODE_INFO -> {
                // Menu and Info open the actions overlay from any mode, including over the guide
                // or the carousel. Focus is not requested again here.
                openActions(overlayMode, scope, overlayActivityTick, showChannelInfo, hideInfoJob, rootFocusRequester, wake = true)
            }

            AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Rewind and fast forward seek one minute whatever overlay is open. Archive state
                // goes to seekBy, which makes the decision.
                seekBy(player, overlayActivityTick, archiveMode, context, isPlaybackPaused, programs, currentProgram, archiveTitle, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester, -60_000L)
            }

            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(player, overlayActivityTick, archiveMode, context, isPlaybackPaused, programs, currentProgram, archiveTitle, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester, 60_000L)
            }

            // Space, play/pause and stop all call the same toggle, so stop pauses or resumes
            // rather than ending playback.
            AndroidKeyEvent.KEYCODE_SPACE,
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            AndroidKeyEvent.KEYCODE_MEDIA_STOP -> {
                togglePlayPause(player, overlayActivityTick, isPlaybackPaused, errorMessage, currentChannel, reconnectJob, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, archiveMode, focusedActionIndex, overlayMode, scope, showChannelInfo, hideInfoJob, rootFocusRequester)
            }

            else -> return false
        }
        // Reached by Up, Down, Menu/Info and the media keys. Each of these is consumed even when
        // no branch changed anything.
        return true
    }
}
