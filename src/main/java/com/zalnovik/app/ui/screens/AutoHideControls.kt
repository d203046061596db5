/*
 * Hides the player controls five seconds after being called, but only when the controls are
 * showing and neither the channel list nor the EPG is open; otherwise it returns at once.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

suspend fun autoHideControls(
    isControlsVisibleState: MutableState<Boolean>,
    isChannelListVisibleState: MutableState<Boolean>,
    showEPGState: MutableState<Boolean>
) {
    val isControlsVisible = controlsVisible(isControlsVisibleState)
    val isChannelListVisible = channelListVisible(isChannelListVisibleState)
    val isEpgVisible = showEpg(showEPGState)

    if (isControlsVisible && !isChannelListVisible && !isEpgVisible) {
        // All three states are read once before this wait, and cancelling the calling coroutine
        // during the wait skips the hide.
        kotlinx.coroutines.delay(5000L)
        setControlsVisible(isControlsVisibleState, false)
    }
}

private fun controlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun channelListVisible(state: MutableState<Boolean>): Boolean = state.value

private fun showEpg(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
