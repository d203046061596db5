/*
 * Turns off the guide loading flag only when the given channel still matches the current one by
 * id.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.tv.model.TvChannel

private suspend fun clearEpgLoadingIfCurrent(
    channel: TvChannel,
    currentChannel: MutableState<TvChannel?>,
    loadingEpg: MutableState<Boolean>
) {
    if (currentChannel.value?.id == channel.id) {
        loadingEpg.value = false
    }
}
