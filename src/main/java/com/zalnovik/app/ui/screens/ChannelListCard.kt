/*
 * Wraps the channel sidebar in a fixed-width, rounded, slightly translucent card and passes every
 * constructor value except the width on to ChannelListCardContent. The MutableState arguments are
 * the caller's own objects, so anything the content writes to them is seen by the screen that
 * built the card. This includes visibility, focus, the current channel, EPG data, errors and
 * playback. An instance is called like a composable through its operator invoke.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Channel sidebar card shown while the channel list is visible.
class ChannelListCard(
    private val channelListWidth: Dp,
    private val isTv: Boolean,
    private val categoryListState: LazyListState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val filteredChannels: List<Channel>,
    private val epgApiUrl: String,
    private val context: Context,
    private val allChannelsState: MutableState<List<Channel>>,
    private val isChannelListVisibleState: MutableState<Boolean>,
    private val isControlsVisibleState: MutableState<Boolean>,
    private val categoriesState: MutableState<List<String>>,
    private val selectedCategoryState: MutableState<String>,
    private val focusedCategoryIndexState: MutableState<Int>,
    private val focusedChannelIndexState: MutableState<Int>,
    private val currentChannelState: MutableState<Channel?>,
    private val currentChannelIndexState: MutableState<Int>,
    private val allEPGProgramsState: MutableState<List<EPGProgram>>,
    private val loadingEPGState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val reconnectJobState: MutableState<Job?>,
    private val videoViewState: MutableState<VideoView?>,
    private val pendingPlayUrlState: MutableState<String?>
) {

    /**
     * Because this is operator invoke, a caller holding an AnimatedVisibilityScope writes
     * card(scope). The plain values such as filteredChannels and epgApiUrl are fixed when the
     * object is built, so showing a different list needs a new ChannelListCard, not just
     * recomposition.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // Only channelListWidth sets the width. The 8 dp padding comes after it, so the card's
        // drawn surface is 16 dp narrower than that width. copy(alpha = 0.95f) replaces the
        // literal's alpha, letting whatever lies beneath show faintly through.
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .width(channelListWidth)
                .padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1A1A1A).copy(alpha = 0.95f)
            )
        ) @Composable {
            // Every argument is forwarded by name and unchanged, so adding a state to the sidebar
            // means adding it to the constructor, to this call and to ChannelListCardContent.
            ChannelListCardContent(
                isTv = isTv,
                categoryListState = categoryListState,
                scope = scope,
                listState = listState,
                filteredChannels = filteredChannels,
                epgApiUrl = epgApiUrl,
                context = context,
                allChannelsState = allChannelsState,
                isChannelListVisibleState = isChannelListVisibleState,
                isControlsVisibleState = isControlsVisibleState,
                categoriesState = categoriesState,
                selectedCategoryState = selectedCategoryState,
                focusedCategoryIndexState = focusedCategoryIndexState,
                focusedChannelIndexState = focusedChannelIndexState,
                currentChannelState = currentChannelState,
                currentChannelIndexState = currentChannelIndexState,
                allEPGProgramsState = allEPGProgramsState,
                loadingEPGState = loadingEPGState,
                errorMessageState = errorMessageState,
                reconnectJobState = reconnectJobState,
                videoViewState = videoViewState,
                pendingPlayUrlState = pendingPlayUrlState
            )
        }
    }
}
