/*
 * Resolves the FocusRequester for a program in a fixed channel by passing the captured requester
 * map and channel to requester.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.ui.focus.FocusRequester

private class RequesterLookup(
    private val channel: ContentStream,
    private val requesters: Map<Pair<String, String>, FocusRequester>,
) : (EPGProgram) -> FocusRequester {
    override fun invoke(program: EPGProgram): FocusRequester = requester(requesters, channel, program)
}
