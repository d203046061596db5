/*
 * Binds one channel to a click callback, so invoking it with no arguments reports that channel.
 */
package com.zalnovik.app.player.streamcore

private class ChannelClickHandler(
    private val onChannelClick: (ContentStream) -> Unit,
    private val channel: ContentStream,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
