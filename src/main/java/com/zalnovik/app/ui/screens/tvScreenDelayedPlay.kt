/*
 * Waits two seconds, then plays the URL of the channel that is current when the wait ends, on the
 * main dispatcher, so a channel picked during the wait wins.
 */
package com.zalnovik.app.ui.screens

import android.widget.VideoView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun tvScreenDelayedPlay(
    currentChannel: MutableState<Channel?>,
    errorMessage: MutableState<String?>,
    reconnectJob: MutableState<Job?>,
    videoView: MutableState<VideoView?>,
    pendingPlayUrl: MutableState<String?>
) {
    delay(2000)
    withContext(Dispatchers.Main) {
        val channel = currentChannel.value
        // No playback starts if no channel is selected by then.
        if (channel != null) {
            playUrl(errorMessage, reconnectJob, videoView, pendingPlayUrl, channel.url)
        }
    }
}
