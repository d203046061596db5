package com.zalnovik.app.tv.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.tv.model.TvChannel

// Clears the EPG loading flag only if the loaded channel is still the current one.
private fun clearLoadingEpgIfCurrent(
    channel: TvChannel,
    currentChannelState: MutableState<TvChannel?>,
    loadingEpgState: MutableState<Boolean>
) {
    // Reads the state once, so the null check and the id comparison see the same channel value.
    val current = currentChannelState.value

    if (current != null && current.id == channel.id) {
        loadingEpgState.value = false
    }
}
