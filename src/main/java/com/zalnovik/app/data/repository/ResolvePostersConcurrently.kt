package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.ActorFilm
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Fetches missing posters for the first [MAX_POSTER_RESOLVE_PER_LIST] films, with at most
 * [MAX_POSTER_RESOLVE_CONCURRENCY] detail requests running at once.
 */
private const val MAX_POSTER_RESOLVE_PER_LIST = 20

private const val MAX_POSTER_RESOLVE_CONCURRENCY = 4

internal suspend fun MovieRepository.resolvePostersConcurrently(
    resolved: List<ActorFilm>,
    onUpdate: (List<ActorFilm>) -> Unit,
): List<ActorFilm> = coroutineScope {
    // One permit pool shared by all requests, so 20 films run four at a time.
    val semaphore = Semaphore(MAX_POSTER_RESOLVE_CONCURRENCY)
    val progressive = resolved.toMutableList()
    // Only the first 20 films are looked up; the rest are returned as they came.
    resolved.take(MAX_POSTER_RESOLVE_PER_LIST).mapIndexed { index, film ->
        async { fetchActorPoster(film, semaphore, progressive, index, onUpdate) }
    }.map { it.await() } + resolved.drop(MAX_POSTER_RESOLVE_PER_LIST)
}
