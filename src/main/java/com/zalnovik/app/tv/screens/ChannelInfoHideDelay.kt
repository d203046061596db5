/*
 * Waits 3000 ms, then clears the shared flag that keeps the channel info on screen.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideChannelInfoAfterDelay(showChannelInfo: MutableState<Boolean>) {
    // If the calling coroutine is cancelled during this wait, the flag is left unchanged.
    delay(3000)
    showChannelInfo.value = false
}
