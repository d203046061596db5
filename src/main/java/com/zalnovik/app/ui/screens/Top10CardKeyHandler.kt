/*
 * Handles key events on a Top 10 card. Up and Down key-down events move focus to the given
 * requesters through safeRequestFocusFromHome. The event counts as consumed only when a requester
 * exists and the request reports success. All other events return false and pass on.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class Top10CardKeyHandler(
    private val upFocusRequester: FocusRequester?,
    private val downFocusRequester: FocusRequester?,
    ) : (KeyEvent) -> Boolean {
    public override operator fun invoke(event: KeyEvent): Boolean {
            if (event.type != KeyEventType.KeyDown) return false
            return when (event.key) {
                Key.DirectionUp -> upFocusRequester?.let { safeRequestFocusFromHome(it, "card_to_current_see_all") } == true
                Key.DirectionDown -> downFocusRequester?.let { safeRequestFocusFromHome(it, "card_to_next_see_all") } == true
                else -> false
            }
    }}
