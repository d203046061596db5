package com.zalnovik.app.utils

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

suspend fun CoroutineScope.resolveServerHistory(serverEntries: List<HistoryManager.ServerHistoryEntry>, localByToken: Map<String, Movie>): List<Movie> {
    // At most four detail requests run at once; null results are dropped, keeping server order.
    val semaphore = Semaphore(4)
    return serverEntries.map { entry -> async { resolveServerEntry(semaphore, localByToken, entry) } }
        .awaitAll().filterNotNull()
}
