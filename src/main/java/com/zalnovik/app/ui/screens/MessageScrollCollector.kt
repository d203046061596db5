/*
 * On each Int emission, scrolls the message list to its last item if following the latest is on.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class MessageScrollCollector(
    private val messageListState: LazyListState,
    private val messages: MutableState<List<JSONObject>>,
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted value is ignored, and the empty check avoids index -1: five messages scroll
        // to index 4.
        if (messages.value.isNotEmpty() && followLatest.value) {
            messageListState.scrollToItem(messages.value.lastIndex)
        }
    }
}
