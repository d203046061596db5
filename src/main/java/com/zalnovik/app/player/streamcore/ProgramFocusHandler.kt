/*
 * Turns one program focus event into three callbacks for a fixed channel.
 */
package com.zalnovik.app.player.streamcore

private class ProgramFocusHandler(
    private val onChannelFocused: (ContentStream) -> Unit,
    private val channel: ContentStream,
    private val onEpgFocused: () -> Unit,
    private val onProgramFocused: (ContentStream, EPGProgram) -> Unit,
) : (EPGProgram) -> Unit {
    /**
     * The calls run in a fixed order: channel focus first, then EPG focus, then program focus with
     * both the channel and the program.
     */
    override fun invoke(program: EPGProgram) {
        onChannelFocused(channel)
        onEpgFocused()
        onProgramFocused(channel, program)
    }
}
