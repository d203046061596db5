/*
 * Looks up release years for all tokens concurrently and returns token-year pairs in input order;
 * a failed lookup gives null without retry.
 */
package com.zalnovik.app.ui.components

import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadYears(
    missingTokens: List<String>,
    movieRepository: MovieRepository
): List<Pair<String, Int?>> =
    coroutineScope {
        missingTokens
            .map { token ->
                async {
                    fetchYear(token, movieRepository)
                }
            }
            .awaitAll()
    }

private suspend fun fetchYear(
    token: String,
    movieRepository: MovieRepository
): Pair<String, Int?> {
    val year = runCatching { movieRepository.getMovieDetail(token) }
        .getOrNull()
        ?.year
        ?.takeIf { it in 1900..2100 }
    return token to year
}
