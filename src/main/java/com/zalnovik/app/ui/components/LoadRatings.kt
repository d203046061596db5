/*
 * Fetches ratings for all tokens concurrently and returns token-rating pairs in input order, with
 * null where every attempt fails.
 */
package com.zalnovik.app.ui.components

import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

internal suspend fun loadRatings(
    missingRatingTokens: List<String>
): List<Pair<String, Double?>> =
    coroutineScope {
        missingRatingTokens
            .map { token ->
                async {
                    fetchRating(token)
                }
            }
            .awaitAll()
    }

private suspend fun fetchRating(token: String): Pair<String, Double?> {
    repeat(4) { attemptIndex ->
        if (attemptIndex > 0) {
            // Waits 350, 700, then 1050 ms before retries 1 to 3.
            delay((attemptIndex * 350L))
        }

        val rating =
            runCatching { RatingsManager.getRating(token) }
                .getOrNull()
                ?.averageRating
                ?.takeIf { it > 0.0 }

        if (rating != null) {
            return token to rating
        }
    }

    return token to null
}
