package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

/*
 * Component: Open channel delegate
 * Invariant: Passes the captured channel to onOpen
 */
internal class OpenChannelAction(
    private val onOpen: (TvChannel) -> Unit,
    private val channel: TvChannel,
) : () -> Unit {
    /**
     * Always opens the channel fixed at construction, whatever is shown now.
     */
    override fun invoke() {
        onOpen(channel)
    }
}
