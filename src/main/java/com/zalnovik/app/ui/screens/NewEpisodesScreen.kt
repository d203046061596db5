/*
 * Fetches and caches average ratings for episode tokens, and builds list keys for new episodes.
 * The two module-level snapshot maps are shared by every caller of the composable, so a rating
 * fetched once serves all screens until the process ends.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.delay

private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumViolet = Color(0xFF7C4DFF)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)
/**
 * Snapshot state map, so writes from the effect recompose any reader. Only positive ratings are
 * ever stored.
 */
private val episodeCommonRatingCache = mutableStateMapOf<String, Double>()
private val episodeCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

@Composable
private fun rememberEpisodeCommonRating(token: String): Double? {
    val cleanToken = token.trim()

    LaunchedEffect(cleanToken) {
        if (cleanToken.isBlank()) return@LaunchedEffect
        // A cached positive rating skips fetching, while a zero or missing entry falls through to
        // the retries.
        if ((episodeCommonRatingCache[cleanToken] ?: 0.0) > 0.0) {
            episodeCommonRatingLoaded[cleanToken] = true
            return@LaunchedEffect
        }

        // Up to four attempts, waiting a little longer before each retry.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // A thrown exception or a non-positive average both count as a miss. Retries wait 350,
            // 700 and 1050 ms.
            val aggregateRating = runCatching {
                RatingsManager.getRating(cleanToken)?.averageRating?.takeIf { it > 0.0 }
            }.getOrNull()

            if (aggregateRating != null) {
                episodeCommonRatingCache[cleanToken] = aggregateRating
                episodeCommonRatingLoaded[cleanToken] = true
                return@LaunchedEffect
            }
        }

        // After four misses nothing is cached, so a later launch with this token tries again.
        episodeCommonRatingLoaded.remove(cleanToken)
    }

    // Null until the effect stores a rating.
    return episodeCommonRatingCache[cleanToken]
}

/**
 * The index keeps keys distinct when items share token, season and episode. For example, index 3,
 * token "abc", season 2, episode 5 gives "new_episode_3_abc_2_5".
 */
private fun newEpisodeUniqueKey(index: Int, episode: NewEpisode): String {
    val token = episode.movieToken.trim().ifBlank { "no_token" }
    return "new_episode_${index}_${token}_${episode.lastSeason}_${episode.lastEpisode}"
}
