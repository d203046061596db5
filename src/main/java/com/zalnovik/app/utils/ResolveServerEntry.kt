package com.zalnovik.app.utils

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun resolveServerEntry(semaphore: Semaphore, localByToken: Map<String, Movie>, entry: HistoryManager.ServerHistoryEntry): Movie? {
    // The permit is held through the fetch and its 8-second timeout, bounding concurrent detail
    // requests.
    semaphore.withPermit {
        // При ошибке или таймауте берём локальную копию
        val movie = withTimeoutOrNull(8_000) { fetchServerMovie(entry) }
        return movie ?: localByToken[entry.contentToken]
    }
}
