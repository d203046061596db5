/*
 * Handles center and Enter keys for the favorite control, but only when sidebar is true; the click
 * fires on key down.
 */
package com.zalnovik.app.player

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FavoriteKeyHandler(
    private val sidebar: Boolean,
    private val onFavoriteClick: () -> Unit,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val value =
            sidebar &&
                (event.key == androidx.compose.ui.input.key.Key.DirectionCenter || event.key == androidx.compose.ui.input.key.Key.Enter)

        if (value) {
            if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                onFavoriteClick()
            }
        }

        // True for both key down and key up of these keys, so the matching up event is consumed
        // too; any other key, or any key while sidebar is false, passes on.
        return value
    }
}
