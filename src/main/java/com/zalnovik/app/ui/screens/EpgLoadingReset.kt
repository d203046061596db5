/*
 * Clears loadingEpg only when the channel's URL matches the current channel's, so a stale load
 * leaves it set.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun epgLoadingReset(
    channel: Channel,
    currentChannel: MutableState<Channel?>,
    loadingEpg: MutableState<Boolean>
) {
    if (channel.url == currentChannel.value?.url) {
        loadingEpg.value = false
    }
}
