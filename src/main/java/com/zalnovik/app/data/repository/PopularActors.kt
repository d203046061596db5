/*
 * Ranks actors by how many of up to 15 popular titles feature them, and caches the top 20 per
 * domain and token list for 30 minutes. On a miss, load passes the first 12 tokens to
 * collectCasts, and the rest only if fewer than 20 actors turned up. collectCasts fills a shared
 * map of per-actor scores, which load then sorts.
 */
package com.zalnovik.app.data.repository

import android.os.SystemClock
import com.zalnovik.app.AppConfig
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes
import com.zalnovik.app.data.model.actorPhotoUrl
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds a list of actors who appear in the given popular titles. It samples
 * titles in small batches, aggregates their casts, and prefers names repeated
 * across the titles.
 */
object PopularActors {

    /**
     * Serializes loads and guards the cache fields, so a concurrent caller waits and can then
     * reuse the result just built.
     */
    private val mutex = Mutex()
    private var cached: List<Actor> = emptyList()
    private var cacheKey: Pair<String, List<String>>? = null
    private var cachedAt = 0L

    suspend fun load(
        repository: MovieRepository,
        popularTokens: List<String>,
    ): List<Actor> = mutex.withLock {
        val tokens = popularTokens.filter { it.isNotBlank() }.distinct().take(15)
        val domain = AppConfig.currentDomain
        val key = domain to tokens
        val now = SystemClock.elapsedRealtime()
        // Key equality includes token order, so the same tokens in a different order miss the
        // cache.
        if (cacheKey == key && now - cachedAt < CACHE_TTL_MS) return@withLock cached

        val scores = linkedMapOf<String, Score>()

        collectCasts(repository, domain, scores, tokens.take(12))
        if (scores.size < TARGET_ACTOR_COUNT) {
            collectCasts(repository, domain, scores, tokens.drop(12))
        }

        // Ties on appearances fall to summed billing, then to id, which keeps the order
        // deterministic.
        cached = scores.values
            .sortedWith(
                compareByDescending<Score> { it.appearances }
                    .thenByDescending { it.billing }
                    .thenBy { it.actor.id }
            )
            .take(TARGET_ACTOR_COUNT)
            .map { it.actor }
        cacheKey = key
        // Taken after fetching, so the TTL counts from when the fetch completes.
        cachedAt = SystemClock.elapsedRealtime()
        cached
    }

    private suspend fun collectCasts(
        repository: MovieRepository,
        domain: String,
        scores: MutableMap<String, Score>,
        tokens: List<String>,
    ) {
        // Fetches two casts at a time; a null result adds nothing.
        tokens.chunked(2).forEach { batch ->
            val results = coroutineScope {
                batch.map { token -> async { repository.getMovieCast(token) } }.awaitAll()
            }
            results.forEach { cast ->
                val seenInTitle = mutableSetOf<String>()
                // index counts positions after null removal, so actors skipped below still lower
                // the billing of those listed after them.
                cast?.cast.orEmpty().filterNotNull().forEachIndexed { index, actor ->
                    if (!ActorRoutes.isValidId(actor.id.orEmpty())) return@forEachIndexed
                    if (actor.name.isNullOrBlank() || actorPhotoUrl(domain, actor.photo) == null) {
                        return@forEachIndexed
                    }
                    // Counts an actor once per title even if they are listed twice.
                    if (!seenInTitle.add(actor.id)) return@forEachIndexed

                    // Example: an actor first in one title and fourth in another ends with
                    // appearances 2 and billing 1.0 + 0.25 = 1.25.
                    val row = scores.getOrPut(actor.id) { Score(actor) }
                    row.appearances += 1
                    // Top-of-cast names get a small billing bonus so equal title
                    // counts won't bury headline cast under long tails.
                    row.billing += 1.0 / (index + 1)
                }
            }
        }
    }

    private data class Score(
        val actor: Actor,
        var appearances: Int = 0,
        var billing: Double = 0.0,
    )

    private const val TARGET_ACTOR_COUNT = 20
    private const val CACHE_TTL_MS = 30 * 60_000L
}
