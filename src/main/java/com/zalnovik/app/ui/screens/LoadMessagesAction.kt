/*
 * Bundles a support repository, the message list scroll state and the screen's mutable states, so
 * loading messages can be started as one suspend call.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.support.SupportRepository
import org.json.JSONObject

internal class LoadMessagesAction(
    private val repo: SupportRepository,
    private val messageListState: LazyListState,
    private val selected: MutableState<JSONObject?>,
    private val messages: MutableState<List<JSONObject>>,
    private val sent: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val messageMore: MutableState<Boolean>,
    private val readRetry: MutableIntState,
) {
    /**
     * Each call passes the same captured state holders to loadMessages, so any change it makes is
     * seen by whatever reads those states.
     */
    suspend operator fun invoke() {
        loadMessages(
            repo,
            messageListState,
            selected,
            messages,
            sent,
            followLatest,
            messageMore,
            readRetry,
        )
    }
}
