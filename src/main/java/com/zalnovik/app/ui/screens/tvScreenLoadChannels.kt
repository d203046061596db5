/*
 * Moves to the IO dispatcher and passes all the screen state to loadChannelData, which does the
 * loading. It suspends until that call finishes and returns its result.
 */
package com.zalnovik.app.ui.screens

import android.widget.VideoView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun tvScreenLoadChannels(
    playlistUrl: String,
    allChannels: MutableState<List<Channel>>,
    groupedChannels: MutableState<Map<String, List<Channel>>>,
    categories: MutableState<List<String>>,
    selectedCategory: MutableState<String>,
    isDataLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    currentChannelIndex: MutableState<Int>,
    currentChannel: MutableState<Channel?>,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    loadingEPG: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    reconnectJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    pendingPlayUrl: MutableState<String?>,
    epgApiUrl: String,
    showChannelInfo: MutableState<Boolean>
) = withContext(Dispatchers.IO) {
    // The arguments are positional, so they must follow loadChannelData's parameter order.
    // Swapping two of the same type, such as the MutableState<Boolean> flags, would still compile
    // but pass the wrong state.
    loadChannelData(
        playlistUrl, allChannels, groupedChannels, categories, selectedCategory,
        isDataLoading, scope, currentChannelIndex, currentChannel,
        allEPGPrograms, loadingEPG, errorMessage, reconnectJob,
        videoView, pendingPlayUrl, epgApiUrl, showChannelInfo
    )
}
