/*
 * Focus callback that marks the rating control as focused when it or any of its descendants holds
 * focus.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class RatingFocusListener(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(fs: FocusState) { focused.value = fs.isFocused || fs.hasFocus }
}
