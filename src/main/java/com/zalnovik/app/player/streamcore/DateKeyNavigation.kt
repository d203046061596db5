/*
 * Handles D-pad keys for one date in a row: left and right focus the neighbouring date, down
 * leaves the row through the focus manager, and centre or enter selects this date on key release.
 * All of these keys are consumed on both down and up events, and any other key passes through.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class DateKeyNavigation(
    private val index: Int,
    private val dates: List<String>,
    private val dateFocusManager: FocusManager,
    private val onDate: (String) -> Unit,
    private val date: String,
    private val dateFocus: Map<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        event.key == Key.DirectionLeft || event.key == Key.DirectionRight -> {
            if (event.type == KeyEventType.KeyDown) {
                // At either end getOrNull yields null and focus stays put; for example, index 0
                // with Left looks up -1. getValue throws unless dateFocus has an entry for every
                // date.
                dates.getOrNull(index + if (event.key == Key.DirectionRight) 1 else -1)
                    ?.let { dateFocus.getValue(it).requestFocus() }
            }
            true
        }
        event.key == Key.DirectionDown -> {
            if (event.type == KeyEventType.KeyDown) {
                dateFocusManager.moveFocus(FocusDirection.Down)
            }
            true
        }
        event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
            if (event.type == KeyEventType.KeyUp) onDate(date)
            true
        }
        else -> false
    }
}
