/*
 * Binds one channel to a focus callback and forwards that channel each time it is invoked with no
 * arguments.
 */
package com.zalnovik.app.player.streamcore

private class ChannelFocusHandler(
    private val onChannelFocused: (ContentStream) -> Unit,
    private val channel: ContentStream,
) : () -> Unit {
    override fun invoke() {
        onChannelFocused(channel)
    }
}
