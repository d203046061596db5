/*
 * Stops the screen's reconnect, guide and info-hiding jobs and releases the player when the effect
 * is disposed.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

private class PlayerTeardown(
    private val reconnectJob: MutableState<Job?>,
    private val epgJob: MutableState<Job?>,
    private val hideInfoJob: MutableState<Job?>,
    private val player: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        reconnectJob.value?.cancel()
        epgJob.value?.cancel()
        hideInfoJob.value?.cancel()
        player.value?.release()
        // Clearing the state after release leaves later readers with no player instead of a
        // released one, and a second dispose releases nothing.
        player.value = null
    }
}
