/*
 * Waits three seconds, then passes false to setShowChannelInfo for the given state.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun hideChannelInfoAfterDelay(
    showChannelInfo: MutableState<Boolean>
) {
    delay(3000)
    setShowChannelInfo(showChannelInfo, false)
}
