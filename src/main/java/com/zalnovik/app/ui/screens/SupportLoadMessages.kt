/*
 * Provides a suspending entry point that passes a support repository, the list scroll state and
 * several mutable Compose states on to loadMessages.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.support.SupportRepository
import org.json.JSONObject

/**
 * Adds no logic of its own, and every argument goes through unchanged and in the same order, so
 * any change to loadMessages' parameters must be made here too.
 */
internal suspend fun loadSupportMessages(
    repository: SupportRepository,
    messageListState: LazyListState,
    selected: MutableState<JSONObject?>,
    messages: MutableState<List<JSONObject>>,
    sent: MutableState<Boolean>,
    followLatest: MutableState<Boolean>,
    messageMore: MutableState<Boolean>,
    readRetry: MutableIntState
) = loadMessages(repository, messageListState, selected, messages, sent, followLatest, messageMore, readRetry)
