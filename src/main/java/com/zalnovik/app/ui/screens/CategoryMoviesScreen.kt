package com.zalnovik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.delay

private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Shared process-wide by trimmed token; state maps so callers recompose when a rating lands.
 */
private val categoryCommonRatingCache = mutableStateMapOf<String, Double>()
private val categoryCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

@Composable
private fun rememberCategoryCommonRating(movie: Movie): Double? {
    val token = movie.token.trim()
    val movieRating = movie.averageRating?.takeIf { it > 0.0 }

    LaunchedEffect(token, movieRating) {
        if (token.isBlank()) return@LaunchedEffect

        if (movieRating != null) {
            categoryCommonRatingCache[token] = movieRating
            categoryCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        if ((categoryCommonRatingCache[token] ?: 0.0) > 0.0) {
            categoryCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        // Up to four lookups, waiting a little longer before each retry.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // A thrown error counts as a miss; the waits before each try are 0, 350, 700 and 1050
            // ms.
            val rating = runCatching {
                RatingsManager.getRating(token)
            }.getOrNull()?.averageRating?.takeIf { it > 0.0 }

            if (rating != null) {
                categoryCommonRatingCache[token] = rating
                categoryCommonRatingLoaded[token] = true
                return@LaunchedEffect
            }
        }

        // After four misses the token is not marked loaded; any cached rating is kept.
        categoryCommonRatingLoaded.remove(token)
    }

    // The movie's own positive rating wins; otherwise null until a lookup caches one.
    return movieRating ?: categoryCommonRatingCache[token]
}

private fun categoryMovieGridKey(
    categorySlug: String,
    movie: Movie,
    index: Int
): String {
    val safeCategory = categorySlug.trim().ifBlank { "category" }
    val safeToken = movie.token.trim().ifBlank { "no_token" }
    // The index keeps keys distinct when movies share an id and token.
    return "category_${safeCategory}_${index}_${movie.id}_${safeToken}"
}
