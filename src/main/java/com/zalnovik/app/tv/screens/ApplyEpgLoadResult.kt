/*
 * Publishes a finished programme-guide load into the screen's shared state, but only while the
 * loaded channel is still the one on screen.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram

private suspend fun applyEpgLoadResult(
    channel: TvChannel,
    sortedResult: List<TvProgram>,
    current: TvProgram?,
    currentChannel: MutableState<TvChannel?>,
    programs: MutableState<List<TvProgram>>,
    currentProgram: MutableState<TvProgram?>,
    loadingEpg: MutableState<Boolean>
) {
    // Results for a channel that is no longer shown are dropped
    if (currentChannel.value?.id != channel.id) return
    // The three writes happen together after the id check, so a stale load does not overwrite a
    // newer channel's guide.
    programs.value = sortedResult
    currentProgram.value = current
    loadingEpg.value = false
}
