/*
 * Maps key presses on a category chip to actions: on key-down only, D-pad down calls onDown when
 * it is set, and Enter or D-pad center calls onClick.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CategoryChipKeyHandler(
    private val onDown: (() -> Unit)?,
    private val onClick: () -> Unit
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            // When onDown is null, a down press falls to the else branch and returns false, so the
            // event is not consumed.
            event.key == Key.DirectionDown && onDown != null -> { onDown.invoke(); true }
            event.key == Key.Enter || event.key == Key.DirectionCenter -> { onClick.invoke(); true }
            else -> false
        }
    }
}
