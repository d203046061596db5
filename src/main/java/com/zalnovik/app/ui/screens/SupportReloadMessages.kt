/*
 * Provides a suspending reload entry point that takes the same parameters as loadSupportMessages.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.support.SupportRepository
import org.json.JSONObject

/**
 * The body matches loadSupportMessages exactly, calling loadMessages with the same arguments in
 * the same order, so a reload does just what a load does.
 */
internal suspend fun reloadSupportMessages(
    repository: SupportRepository,
    messageListState: LazyListState,
    selected: MutableState<JSONObject?>,
    messages: MutableState<List<JSONObject>>,
    sent: MutableState<Boolean>,
    followLatest: MutableState<Boolean>,
    messageMore: MutableState<Boolean>,
    readRetry: MutableIntState
) = loadMessages(repository, messageListState, selected, messages, sent, followLatest, messageMore, readRetry)
