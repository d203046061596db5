/*
 * Draws one entry of the lazy channel list, tinted to show whether it is the playing or the
 * focused channel. Tapping it switches playback to that channel. All state lives in the
 * MutableState holders passed in, so the click writes straight into screen state. It then clears
 * and reloads the programme guide, hides the list and shows the controls.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
private fun LazyItemScope.channelCardItemContent(
    index: Int,
    filteredChannels: List<Channel>,
    scope: CoroutineScope,
    epgApiUrl: String,
    currentChannel: MutableState<Channel?>,
    focusedChannelIndex: MutableState<Int>,
    allChannels: MutableState<List<Channel>>,
    currentChannelIndex: MutableState<Int>,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    loadingEPG: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    reconnectJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    pendingPlayUrl: MutableState<String?>,
    isChannelListVisible: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
    context: Context
) {
    val channel = filteredChannels[index]
    val currentChannelUrl = currentChannel.value?.url
    // Channels are matched by URL rather than by object or position, so a card stays highlighted
    // even when filtering shifts its index.
    val isActive = channel.url == currentChannelUrl
    // Focus is tracked as an index into the filtered list, the same index space as the index
    // parameter.
    val isFocusable = index == focusedChannelIndex.value
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The filtered list may differ from the full one, so find the channel's position there
                val originalIndex = allChannels.value.indexOfFirst { it.url == channel.url }
                // indexOfFirst returns -1 when no channel in the full list has this URL; the tap
                // is then ignored and no state changes.
                if (originalIndex >= 0) {
                    currentChannelIndex.value = originalIndex
                    currentChannel.value = allChannels.value[originalIndex]
                    // The previous channel's programmes are cleared and the loading flag is raised
                    // before the new fetch starts, so the old guide never shows against the new
                    // channel.
                    allEPGPrograms.value = emptyList()
                    loadingEPG.value = true
                    playUrl(errorMessage, reconnectJob, videoView, pendingPlayUrl, allChannels.value[originalIndex].url)
                    loadEPGForChannel(scope, epgApiUrl, currentChannel, allEPGPrograms, loadingEPG, allChannels.value[originalIndex])
                    isChannelListVisible.value = false
                    isControlsVisible.value = true
                }
            },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // The when checks the active case first, so a card that is both playing and
                // focused, say index 3 in both cases, is drawn red, not white.
                isActive -> Color.Red.copy(alpha = 0.3f)
                isFocusable -> Color.White.copy(alpha = 0.15f)
                else -> Color.Transparent
            }
        )
    ) {
        ChannelCardContent(index, isActive, channel, context)
    }
}
