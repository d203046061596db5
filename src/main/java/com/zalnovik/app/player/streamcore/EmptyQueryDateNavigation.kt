/*
 * Intercepts Right for the category query input, but only when the query is empty and there are
 * guide dates to jump to; any other event is returned unhandled. On key down it hides the soft
 * keyboard and moves focus to the selected date through focusSelectedDate, and the matching key up
 * is consumed too.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

private class EmptyQueryDateNavigation(
    private val availableGuideDates: List<String>,
    private val keyboardController: SoftwareKeyboardController?,
    private val categoryQuery: MutableState<String>,
    private val guideDate: String,
    private val dates: List<String>,
    private val dateFocus: Map<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (
            categoryQuery.value.isEmpty() &&
            availableGuideDates.isNotEmpty() &&
            event.key == Key.DirectionRight
        ) {
            if (event.type == KeyEventType.KeyDown) {
                // If keyboardController is null, only the focus move happens.
                keyboardController?.hide()
                focusSelectedDate(
                    guideDate = guideDate,
                    dates = dates,
                    dateFocus = dateFocus,
                    availableGuideDates = availableGuideDates,
                )
            }
            true
        } else {
            false
        }
}
