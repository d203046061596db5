/*
 * Fills in one film's missing poster by fetching its detail while holding a permit from a shared
 * semaphore, caches any poster it finds, and publishes the updated list.
 */
package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.ActorFilm
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MovieRepository.fetchActorPoster(
    film: ActorFilm,
    semaphore: Semaphore,
    progressive: MutableList<ActorFilm>,
    index: Int,
    onPartialUpdate: (List<ActorFilm>) -> Unit,
): ActorFilm {
    if (!film.poster.isNullOrBlank()) return film
    semaphore.withPermit {
        var detail = getMovieDetail(film.token)

        // Accept the detail only when it matches the film's token or, failing that, its movie id.
        val movieId = film.movieId
        // Drops the detail when its token differs and the film has no movie id, or the ids also
        // differ.
        if (detail != null && detail.token != film.token && (movieId == null || detail.id != movieId)) {
            detail = null
        }
        val poster = detail?.poster?.takeIf { it.isNotBlank() }
        if (poster != null) {
            synchronized(actorPosterCache) {
                actorPosterCache[film.token] = poster
                // Removes the first key in iteration order until at most 1000 entries remain.
                while (actorPosterCache.size > 1000) actorPosterCache.remove(actorPosterCache.keys.first())
            }
        }
        val updated = film.copy(poster = poster)
        progressive[index] = updated
        // Passes a copy, so later writes by other fetches do not change the list the caller
        // received.
        onPartialUpdate(progressive.toList())
        return updated
    }
}
