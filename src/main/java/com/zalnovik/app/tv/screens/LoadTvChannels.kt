/*
 * Loads the channel list for the screen and hands it to setupTvChannels, or reports the failure
 * through showTvLoadError. Channels come from the repository and saved favourite ids from the
 * context, and sortChannels orders them before setup. The repository and favourites reads run in
 * the caller's coroutine context, while setup and error reporting both switch to Dispatchers.Main.
 * Almost every parameter is shared screen state passed through unchanged to setupTvChannels.
 */
package com.zalnovik.app.tv.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zalnovik.app.tv.data.TvRepository
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * The scope argument is forwarded as setup's rootScope, and isTv is used for the fetch and
 * forwarded to setup along with repo.
 */
private suspend fun loadTvChannels(
    repo: TvRepository,
    isTv: Boolean,
    context: Context,
    favoriteIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isDataLoading: MutableState<Boolean>,
    allChannels: MutableState<List<TvChannel>>,
    visibleChannelIndexes: MutableState<List<Int>>,
    channelId: Int,
    currentIndex: MutableState<Int?>,
    focusedCarouselIndex: MutableState<Int?>,
    currentChannel: MutableState<TvChannel?>,
    archiveMode: MutableState<Boolean>,
    archiveTitle: MutableState<String?>,
    pendingArchiveProgram: MutableState<TvProgram?>,
    programs: MutableState<List<TvProgram>>,
    currentProgram: MutableState<TvProgram?>,
    loadingEpg: MutableState<Boolean>,
    reconnectJob: MutableState<Job?>,
    player: MutableState<ExoPlayer?>,
    pendingPlayChannel: MutableState<TvChannel?>,
    lastPlayChannelId: MutableState<Int?>,
    httpDataSourceFactory: DefaultHttpDataSource.Factory,
    epgJob: MutableState<Job?>,
    overlayActivityTick: MutableState<Int>,
    showChannelInfo: MutableState<Boolean>,
    hideInfoJob: MutableState<Job?>,
    overlayMode: MutableState<PlayerOverlayMode?>,
    rootFocusRequester: FocusRequester,
    carouselState: LazyListState
) {
    // One try covers fetching, favourites, sorting and setup, so an Exception thrown by any of
    // these steps, setup included, goes to the error path.
    try {
        val loadedChannels = repo.getChannels(isTv)
        // Favourites are read only after the channel fetch succeeds, so a failed fetch skips this
        // read.
        val savedFavoriteIds = loadFavoriteIds(context)
        // Setup receives this sorted list rather than the repository's order.
        val sortedChannelList = sortChannels(favoriteIds, loadedChannels, savedFavoriteIds)
        // Setup and error display both run on Dispatchers.Main, so the Compose state, player and
        // focus objects they get are handled on the main thread.
        withContext(Dispatchers.Main) {
            setupTvChannels(
                savedFavoriteIds = savedFavoriteIds,
                sortedChannelList = sortedChannelList,
                rootScope = scope,
                favoriteIds = favoriteIds,
                errorMessage = errorMessage,
                isDataLoading = isDataLoading,
                allChannels = allChannels,
                visibleChannelIndexes = visibleChannelIndexes,
                channelId = channelId,
                currentIndex = currentIndex,
                focusedCarouselIndex = focusedCarouselIndex,
                currentChannel = currentChannel,
                archiveMode = archiveMode,
                archiveTitle = archiveTitle,
                pendingArchiveProgram = pendingArchiveProgram,
                programs = programs,
                currentProgram = currentProgram,
                loadingEpg = loadingEpg,
                reconnectJob = reconnectJob,
                player = player,
                pendingPlayChannel = pendingPlayChannel,
                lastPlayChannelId = lastPlayChannelId,
                httpDataSourceFactory = httpDataSourceFactory,
                epgJob = epgJob,
                repo = repo,
                isTv = isTv,
                overlayActivityTick = overlayActivityTick,
                showChannelInfo = showChannelInfo,
                hideInfoJob = hideInfoJob,
                overlayMode = overlayMode,
                rootFocusRequester = rootFocusRequester,
                carouselState = carouselState
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showTvLoadError(e, allChannels, errorMessage, isDataLoading)
        }
    }
}
