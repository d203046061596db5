/*
 * Fetches page 1 of the "anime-serial" category while holding one model.networkSlots permit for
 * the whole request.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

/** Загружает одну страницу аниме-сериалов. */
class AnimeSerialsFetcher(
    private val model: HomeViewModel,
) {
    suspend fun fetch(): List<Movie> {
        model.networkSlots.acquire()
        try {
            return model.repository.getMoviesByCategory("anime-serial", 1)
        } finally {
            // Runs even if the request throws, so the permit is not kept.
            model.networkSlots.release()
        }
    }
}
