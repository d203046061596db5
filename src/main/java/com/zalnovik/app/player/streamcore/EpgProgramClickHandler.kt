/*
 * Fixes the channel for a program click callback, so callers that pass only a program still report
 * both the channel and the program.
 */
package com.zalnovik.app.player.streamcore

private class EpgProgramClickHandler(
    private val onProgramClick: (ContentStream, EPGProgram) -> Unit,
    private val channel: ContentStream,
) : (EPGProgram) -> Unit {
    override fun invoke(program: EPGProgram) {
        onProgramClick(channel, program)
    }
}
