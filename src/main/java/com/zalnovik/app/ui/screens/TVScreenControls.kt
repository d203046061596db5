/*
 * Renders a vertical pair of round, semi-transparent icon buttons that step the player to the
 * previous or next channel. Neither button changes state itself: each click passes the shared
 * MutableState holders (channel list, index, current channel, EPG list and loading flag, error,
 * reconnect job, video view, pending URL, info flag) to tvScreenPreviousChannel or
 * tvScreenNextChannel, along with the coroutine scope and the EPG URL. Because the holders are
 * passed rather than their values, the handlers read and write whatever state is current at click
 * time.
 */
package com.zalnovik.app.ui.screens

import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Previous / next channel buttons shown with the player controls.
@Composable
internal fun AnimatedVisibilityScope.TVScreenControls(
    scope: CoroutineScope,
    epgApiUrl: String,
    buttonSize: Dp,
    allChannels: MutableState<List<Channel>>,
    currentChannelIndex: MutableState<Int>,
    currentChannel: MutableState<Channel?>,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    loadingEPG: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    reconnectJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    pendingPlayUrl: MutableState<String?>,
    showChannelInfo: MutableState<Boolean>,
) {
    // The 16 dp start padding keeps the buttons off the screen edge, and the 8 dp spacing
    // separates the up and down buttons.
    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The click lambda is remembered with only scope and epgApiUrl as keys, so it is rebuilt
        // only when one of those changes. Until then it keeps the state holders it captured on
        // first composition, which matters if a caller ever passes different holder objects.
        IconButton(
            onClick =
                remember(scope, epgApiUrl) {
                    {
                        tvScreenPreviousChannel(
                            allChannels,
                            currentChannelIndex,
                            scope,
                            currentChannel,
                            allEPGPrograms,
                            loadingEPG,
                            errorMessage,
                            reconnectJob,
                            videoView,
                            pendingPlayUrl,
                            epgApiUrl,
                            showChannelInfo,
                        )
                    }
                },
            modifier =
                Modifier
                    .size(buttonSize)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            content = { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null) },
        )

        // The down arrow mirrors the up button, with the same size, background and remember keys,
        // and differs only in calling tvScreenNextChannel.
        IconButton(
            onClick =
                remember(scope, epgApiUrl) {
                    {
                        tvScreenNextChannel(
                            allChannels,
                            currentChannelIndex,
                            scope,
                            currentChannel,
                            allEPGPrograms,
                            loadingEPG,
                            errorMessage,
                            reconnectJob,
                            videoView,
                            pendingPlayUrl,
                            epgApiUrl,
                            showChannelInfo,
                        )
                    }
                },
            modifier =
                Modifier
                    .size(buttonSize)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            content = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) },
        )
    }
}
