/*
 * Returns a copy of the raw filmography with its posters resolved, and reports each partial result
 * to the caller as a copy of raw.
 */
package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.ActorFilmography

internal suspend fun MovieRepository.enrichActorFilmography(
    raw: ActorFilmography,
    actorId: String,
    onPartialUpdate: (ActorFilmography) -> Unit,
): ActorFilmography {
    // Drops null entries, blank tokens and repeated tokens, keeping the first film for each token.
    val actorTitleTokens = raw.data.orEmpty()
        .filterNotNull()
        .filter { !it.token.isNullOrBlank() }
        .distinctBy { it.token }

    val actorName = getCachedActor(actorId)?.name.orEmpty()
    val resolved = resolveActorPosters(actorTitleTokens, actorName) { progressive ->
        onPartialUpdate(raw.copy(data = progressive))
    }
    return raw.copy(data = resolved)
}
