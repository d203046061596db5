package com.zalnovik.app.player

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the error requester. */
internal suspend fun requestErrorFocus(errorFocus: FocusRequester) {
    // Suspends while the focus request is made.
    errorFocus.requestFocus()
}
