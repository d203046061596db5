package com.zalnovik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.delay

val SearchBrandBlack = Color(0xFF050506)
val SearchBrandPanel = Color(0xFF0B0B0E)
val SearchBrandGold = Color(0xFFD6A84F)
val SearchBrandMuted = Color.White.copy(alpha = 0.62f)
val SearchBrandLine = Color.White.copy(alpha = 0.07f)

private val PremiumText = Color.White
private val PremiumViolet = Color(0xFF7C4DFF)
private val PremiumGlass = Color.White.copy(alpha = 0.075f)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Shared by every search row and keyed by trimmed token; only positive ratings are stored.
 */
private val searchCommonRatingCache = mutableStateMapOf<String, Double>()
private val searchCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

@Composable
private fun rememberSearchCommonRating(movie: Movie): Double? {
    val token = movie.token.trim()
    val ratingFromMovie = movie.averageRating?.takeIf { it > 0.0 }

    // Keyed on token and the movie's own rating, so the lookup restarts when either changes;
    // recompositions with the same pair don't refetch.
    LaunchedEffect(token, ratingFromMovie) {
        if (token.isBlank()) return@LaunchedEffect

        if (ratingFromMovie != null) {
            searchCommonRatingCache[token] = ratingFromMovie
            searchCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        val cached = searchCommonRatingCache[token]
        if (cached != null && cached > 0.0) {
            searchCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        // Retry the lookup a few times, waiting a little longer before each new attempt.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // A thrown lookup counts as a miss, so one failure doesn't stop the remaining retries.
            val fetchedRating = runCatching {
                RatingsManager.getRating(token)?.averageRating?.takeIf { it > 0.0 }
            }.getOrNull()
            if (fetchedRating != null) {
                searchCommonRatingCache[token] = fetchedRating
                searchCommonRatingLoaded[token] = true
                return@LaunchedEffect
            }
        }

        // Reached only after all four lookups returned no positive rating or threw; the token is
        // left uncached, so a later effect run looks it up again.
        searchCommonRatingLoaded.remove(token)
    }

    // The movie's own positive rating wins over the shared cache; null until some positive rating
    // is known.
    return ratingFromMovie ?: searchCommonRatingCache[token]
}

private fun FocusRequester.safeSearchFocus(tag: String = "search_focus"): Boolean {
    return runCatching {
        requestFocus()
        // A failed focus request reports false instead of throwing.
        true
    }.getOrDefault(false)
}

private fun searchMovieKey(index: Int, movie: Movie): String {
    val token = movie.token.trim()
    val uniquePart = token.ifBlank { "no_token" }
    // Index comes first, so the same movie listed twice still gets distinct keys.
    return "search_movie_${index}_${uniquePart}_${movie.id}"
}
