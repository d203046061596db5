/*
 * Loads display items for rated movies in parallel. It starts one async child per rating in the
 * receiver scope, and all children share one semaphore. It then waits for every result and drops
 * the ratings whose load gave null.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.loadRatedMovieUiList(
    ratings: List<RatingsManager.RatedMovie>,
    repository: MovieRepository
): List<RatedMovieUi> {
    // At most four detail requests run at the same time.
    val semaphore = Semaphore(4)
    // Results keep the order of the input ratings, because awaitAll returns them in the order of
    // its deferreds.
    return ratings
        .map { rated -> async { loadRatedMovieUi(semaphore, repository, rated) } }
        .awaitAll()
        .filterNotNull()
}
