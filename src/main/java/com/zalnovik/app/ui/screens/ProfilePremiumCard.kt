package com.zalnovik.app.ui.screens

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun requestCloseFocusAfterFrame(close: FocusRequester) {
    // Waits one frame so the close target is laid out and attached before focus is requested.
    withFrameNanos {}
    close.requestFocus()
}
