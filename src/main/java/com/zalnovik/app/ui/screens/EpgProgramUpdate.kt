package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun epgProgramUpdate(
    channel: Channel,
    currentProgram: EPGProgram?,
    programs: List<EPGProgram>,
    currentChannel: MutableState<Channel?>,
    allEpgPrograms: MutableState<List<EPGProgram>>,
    loadingEpg: MutableState<Boolean>
) {
    // The channel object is updated even when it is no longer shown, so its current program stays
    // right wherever it appears.
    channel.currentProgram = currentProgram
    // Only publish the programs if this channel is still the one being shown
    if (channel.url == currentChannel.value?.url) {
        allEpgPrograms.value = programs
        loadingEpg.value = false
    }
}
