/*
 * Clears the stored history, then reloads it into the screen's state through loadHistory, using
 * the caller's job holder, loading flag and list state.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.HistoryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun clearHistoryAndReload(
    context: Context,
    scope: CoroutineScope,
    historyLoadJob: MutableState<Job?>,
    isLoading: MutableState<Boolean>,
    history: MutableState<List<Movie>>,
) {
    // Clearing comes before the reload call, so the list state is refilled only after the store
    // has been wiped.
    HistoryManager.clearHistory(context)
    loadHistory(
        scope = scope,
        historyLoadJob = historyLoadJob,
        context = context,
        isLoading = isLoading,
        history = history,
    )
}
