/*
 * Maps D-pad key events for VOD seek controls to seek calls and Compose state updates, and returns
 * true when an event is consumed. A left or right key-down moves the position by ten seconds,
 * stores it as the preview and as a slider fraction, sets the dragging and remote-seeking flags,
 * and increments a revision counter. Confirm keys are swallowed.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class VodBottomControlsKeyHandler(
    private val duration: Long,
    private val targetPosition: Long,
    private val onSeekBy: ((Long) -> Long)?,
    private val onSeek: (Long) -> Unit,
    private val remoteSeekingDelegate: MutableState<Boolean>,
    private val previewPositionDelegate: MutableLongState,
    private val sliderPositionDelegate: MutableFloatState,
    private val isDraggingDelegate: MutableState<Boolean>,
    private val inputRevisionDelegate: MutableIntState
) : (KeyEvent) -> Boolean {
    // Left/right seek by 10 seconds on key down; confirm keys are consumed without action.
    override fun invoke(event: KeyEvent): Boolean {
        when (event.key) {
            Key.DirectionLeft,
            Key.DirectionRight -> {
                // Key-ups and a zero duration are still consumed but change nothing, and the
                // duration check also keeps the slider division away from zero.
                if (event.type == KeyEventType.KeyDown && duration > 0) {
                    // During a remote seek, presses step from the last preview because
                    // targetPosition is fixed for this instance, so repeated presses add up.
                    val base = if (remoteSeekingDelegate.value) {
                        previewPositionDelegate.longValue
                    } else {
                        targetPosition
                    }
                    val step = if (event.key == Key.DirectionLeft) -10_000L else 10_000L
                    // The result of onSeekBy is used as-is and only the fallback clamps, so a base
                    // of 5_000 minus 10_000 gives 0.
                    val applied = onSeekBy?.invoke(step) ?: run {
                        val clamped = (base + step).coerceIn(0L, duration)
                        onSeek(clamped)
                        clamped
                    }
                    val nextPreview = applied
                    previewPositionDelegate.longValue = nextPreview
                    // For example, 30_000 of 120_000 gives 0.25.
                    sliderPositionDelegate.floatValue =
                        previewPositionDelegate.longValue.toFloat() / duration.toFloat()
                    isDraggingDelegate.value = true
                    remoteSeekingDelegate.value = true
                    inputRevisionDelegate.intValue = inputRevisionDelegate.intValue + 1
                }
                return true
            }
            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter -> return true
        }
        return false
    }
}
