package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zalnovik.app.utils.CommentsManager
import kotlinx.coroutines.delay

/** Moves focus to the comment input once the TV composer is open and no reply target is set. */
internal class ReplyFocusRequest(
    private val replyTo: CommentsManager.Comment?,
    private val tvComposerOpen: MutableState<Boolean>,
    private val inputFocusRequester: FocusRequester
) {
    suspend operator fun invoke() {
        // Nothing happens while the composer is closed or while a reply target is set.
        if (!tvComposerOpen.value || replyTo != null) return
        // Waits 120 ms before asking for focus.
        delay(120)
        // Any exception from requestFocus, such as from an unattached requester, is ignored.
        runCatching { inputFocusRequester.requestFocus() }
    }
}
