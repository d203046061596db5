package com.zalnovik.app.utils

import android.content.Context
import android.util.Log
import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

suspend fun syncHistoryWithTimeout(
    localHistory: List<Movie>,
    appContext: Context?,
    profilePublicId: String,
): List<Movie> {
    // Sync is capped at 20 seconds. On timeout the cached local list is returned and nothing is
    // saved.
    return withTimeoutOrNull(20000L) {
        try {
            HistoryManager.uploadLegacyHistoryOnce(appContext!!, profilePublicId, localHistory)
            // A null server reply keeps the local list and skips saving.
            val serverHistory = HistoryManager.loadServerHistory() ?: return@withTimeoutOrNull localHistory
            Log.d("HistoryManager", "Сервер вернул записей истории: ${serverHistory.size}")
            val localByToken = LinkedHashMap<String, Movie>(localHistory.size)
            // A repeated local token keeps its first position but takes the last entry's value.
            localHistory.forEach { localByToken[it.token] = it }
            val merged = coroutineScope {
                serverHistory.toMutableList().apply {
                    val indicesByToken = HashMap<String, Int>(size)
                    // putIfAbsent keeps the first index of a duplicated server token, so later
                    // duplicates are never replaced.
                    forEachIndexed { index, item -> indicesByToken.putIfAbsent(item.token, index) }
                    localByToken.forEach { (token, local) ->
                        val idx = indicesByToken[token]
                        if (idx != null) {
                            val serverItem = get(idx)
                            val localProgress = local.resumeTime ?: -1
                            val serverProgress = serverItem.resumeTime ?: -1
                            // Local wins with more progress, or when the server has none and local
                            // has progress or a chosen link. Example: local 120 vs server 90 keeps
                            // local.
                            if (localProgress > serverProgress || serverProgress <= 0 && (localProgress > 0 || !local.currentSelectedLink.isNullOrBlank() || !local.selectedLinkToken.isNullOrBlank())) {
                                set(idx, local.copy())
                            } else {
                                set(idx, serverItem.copy())
                            }
                        } else {
                            // Entries only on the device go after all server entries, in local
                            // order.
                            add(local.copy())
                        }
                    }
                }
            }
            HistoryManager.saveHistory(appContext!!, merged)
            Log.d("HistoryManager", "Синхронизация истории завершена: ${merged.size}")
            merged
        } catch (e: Exception) {
            // Any exception here, including a null appContext, falls back to the unchanged local
            // list.
            localHistory
        }
    } ?: run {
        Log.e("HistoryManager", "Таймаут синхронизации истории — показываем локальный кэш")
        localHistory
    }
}
