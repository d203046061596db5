/*
 * Replaces the watch history state with the list HistoryManager.syncHistory returns. Because it is
 * a suspend function, it must be called from a coroutine.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.HistoryManager

suspend fun syncWatchHistory(context: Context, watchHistory: MutableState<List<Movie>>) {
    watchHistory.value = HistoryManager.syncHistory(context)
}
