/*
 * Wraps move for one channel, so a key handler needs only the focused program and the pressed key.
 * The channel list, timeline, focus-dates callback, coroutine scope, list state and requester map
 * are captured at construction and passed through unchanged.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope

private class MoveKeyHandler(
    private val channel: ContentStream,
    private val channels: List<ContentStream>,
    private val timeline: Map<String, List<EPGProgram>>,
    private val onFocusDates: () -> Unit,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val requesters: Map<Pair<String, String>, FocusRequester>,
) : (EPGProgram, Key) -> Boolean {
    /**
     * Returns move's Boolean as is. The captured channel goes after requesters and before program
     * and key, in the order move takes them.
     */
    override fun invoke(
        program: EPGProgram,
        key: Key,
    ): Boolean =
        move(
            channels,
            timeline,
            onFocusDates,
            scope,
            channelListState,
            requesters,
            channel,
            program,
            key,
        )
}
