/*
 * Flow collector that forwards each emitted list of strings to onVisibleChannels, making one call
 * per emission.
 */
package com.zalnovik.app.player.streamcore

import kotlinx.coroutines.flow.FlowCollector

private class VisibleChannelsCollector(
    private val onVisibleChannels: (List<String>) -> Unit,
) : FlowCollector<List<String>> {
    /**
     * The callback runs directly in the collecting coroutine and adds no suspension of its own.
     */
    override suspend fun emit(value: List<String>) {
        onVisibleChannels(value)
    }
}
