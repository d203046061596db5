/*
 * Keeps up to 30 similar-movie lists in memory, drops entries ten minutes after they are stored,
 * and evicts the least recently read key first.
 */
package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.Movie

internal class SimilarMoviesCache(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    // With access order on, each get moves its key to the end, so keys.first() in put is the least
    // recently used key.
    private val entries = LinkedHashMap<SimilarMoviesKey, Entry>(30, 0.75f, true)

    @Synchronized
    fun get(key: SimilarMoviesKey): List<Movie>? {
        removeExpired()
        return entries[key]?.movies?.toList()
    }

    @Synchronized
    fun put(key: SimilarMoviesKey, movies: List<Movie>) {
        removeExpired()
        if (movies.size > 10) return
        entries[key] = Entry(movies.toList(), now())
        while (entries.size > 30) entries.remove(entries.keys.first())
    }

    private fun removeExpired() {
        val current = now()
        entries.entries.removeAll { current - it.value.createdAt >= 600_000L }
    }

    private data class Entry(val movies: List<Movie>, val createdAt: Long)
}
