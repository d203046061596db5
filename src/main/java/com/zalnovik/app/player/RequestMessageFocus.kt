package com.zalnovik.app.player

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the message requester. */
internal suspend fun requestMessageFocus(messageFocus: FocusRequester) {
    // Suspends while the focus request is made.
    messageFocus.requestFocus()
}
