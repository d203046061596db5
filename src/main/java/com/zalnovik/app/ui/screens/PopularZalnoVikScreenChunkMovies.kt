package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Returns one entry per token in chunk order. An entry is null when the token was already in
 * loadedTokens, the lookup found nothing, or it threw.
 */
private suspend fun CoroutineScope.chunkMovies(
    chunk: List<String>,
    loadedTokens: HashSet<String>,
    repository: MovieRepository
): List<Movie?> =
    chunk.map { token ->
        async(Dispatchers.IO) {
            when {
                // Tokens that were already requested are skipped
                !loadedTokens.add(token) -> null
                else -> try {
                    // Any failure for one token becomes null here, so a single bad token does not
                    // fail the other lookups in the chunk.
                    repository.getMovieDetail(token)?.toPopularMovie()
                } catch (t: Throwable) {
                    null
                }
            }
        }
    }.awaitAll()
