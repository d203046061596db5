package com.zalnovik.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusQrAfterDelay(qrFocusRequester: FocusRequester) {
    delay(80)
    // A failed focus request is swallowed so it cannot crash the caller.
    runCatching { qrFocusRequester.requestFocus() }
}
