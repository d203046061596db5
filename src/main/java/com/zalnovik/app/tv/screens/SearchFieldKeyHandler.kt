/*
 * Handles key events for a search field: only a key-down D-pad down press with onDown set runs
 * onDown and is consumed.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SearchFieldKeyHandler(
    private val onDown: (() -> Unit)?
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onDown != null) {
            onDown(); return true
        }
        // Other keys return false, so they pass through for normal typing and navigation.
        return false
    }
}
