/*
 * Pushes a sorted channel list into shared Compose state and hands the chosen start channel to
 * playChannelByIndex. Every state holder is passed in, so execute writes directly to the caller's
 * screen state. The empty-list branch instead ends loading with an error after a pause.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer

import com.zalnovik.app.tv.data.TvRepository
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Применяет загруженный список каналов и запускает воспроизведение стартового канала
internal class ChannelSetupCoroutine(
 private val savedFavorites: Set<String>,
 private val sorted: List<TvChannel>,
 private val scope: CoroutineScope,
 private var favoriteIds: MutableState<Set<String>>,
 private var errorMessage: MutableState<String>,
 private var isDataLoading: MutableState<Boolean>,
 private var allChannels: MutableState<List<TvChannel>>,
 private var visibleChannelIndexes: MutableState<List<Int>>,
 private val channelId: Int,
 private var currentIndex: MutableState<Int>,
 private var focusedCarouselIndex: MutableState<Int>,
 private var currentChannel: MutableState<TvChannel>,
 private var archiveMode: MutableState<Boolean>,
 private var archiveTitle: MutableState<String>,
 private var pendingArchiveProgram: MutableState<TvProgram?>,
 private val programs: MutableState<List<TvProgram>>,
 private val currentProgram: MutableState<TvProgram?>,
 private val loadingEPG: MutableState<Boolean>,
 private var reconnectJob: MutableState<Job?>,
 private val player: MutableState<ExoPlayer?>,
 private val pendingPlayChannel: MutableState<TvChannel?>,
 private var lastPlayChannelId: MutableState<Int>,
 private val httpDataSourceFactory: DefaultHttpDataSource.Factory,
 private val epgJob: MutableState<Job?>,
 private val repo: TvRepository,
 private val isTv: Boolean,
 private val overlayActivityTick: MutableState<Int>,
 private var showChannelInfo: MutableState<Boolean>,
 private var hideInfoJob: MutableState<Job?>,
 private var overlayMode: MutableState<PlayerOverlayMode>,
 private val rootFocusRequester: FocusRequester,
 private val carouselState: LazyListState
) {
 // Favorites are stored before the list check, so they apply even when no channels arrived.
 suspend fun execute() {
  setFavoriteIds(favoriteIds, savedFavorites)
  if (sorted.isNotEmpty()) {
   setAllChannels(allChannels, sorted)
   // All channels start visible: three channels give indexes [0, 1, 2].
   setVisibleChannelIndexes(
    visibleChannelIndexes,
    sorted.indices.toList()
   )
   // Канал по id, иначе "Первый канал", иначе первый в списке
   val startIndex = sorted
    .indexOfFirst { it.id == channelId }
    .takeIf { it >= 0 }
    ?: sorted
     .indexOfFirst {
      it.tvg_id == "pervy" ||
       it.name.contains(
        "Первый канал",
        ignoreCase = true
       )
     }
     .takeIf { it >= 0 }
     ?: 0
   // Both indexOfFirst calls return -1 on no match, which takeIf turns into null. For example, no
   // matching id and no such channel gives 0, which is always valid here because sorted is not
   // empty. Current and carousel focus start on the same index.
   setCurrentIndex(currentIndex, startIndex)
   setFocusedCarouselIndex(focusedCarouselIndex, startIndex)
   setCurrentChannel(currentChannel, sorted[startIndex])
   // Loading ends before playback starts, since playback runs in a separate coroutine.
   setIsDataLoading(isDataLoading, false)
   // execute returns without waiting for this launch. After 60 ms the channel list is read again
   // from state, and playback only starts if it is still non-empty.
   scope.launch {
    delay(60)
    if (getAllChannels(allChannels).isNotEmpty()) {
     // Plays startIndex as computed here, not whatever currentIndex holds by then.
     playChannelByIndex(scope, allChannels, currentIndex, focusedCarouselIndex, currentChannel, archiveMode, archiveTitle, pendingArchiveProgram, programs, currentProgram, loadingEPG, errorMessage, reconnectJob, player, pendingPlayChannel, lastPlayChannelId, httpDataSourceFactory, epgJob, repo, isTv, overlayActivityTick, showChannelInfo, hideInfoJob, overlayMode, rootFocusRequester, carouselState, startIndex)
    }
   }
  } else {
   // No channels: after a 1.2 s wait the error text is set and loading ends.
   delay(1200)
   if (sorted.isEmpty()) {
    setErrorMessage(errorMessage, "Ошибка загрузки ТВ")
    setIsDataLoading(isDataLoading, false)
   }
  }
 }
}
