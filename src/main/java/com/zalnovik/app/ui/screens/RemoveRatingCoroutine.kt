/*
 * Suspending removal of one rating; on success it assigns a new list filtered by token, so every
 * entry sharing that token leaves together.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalnovik.app.utils.RatingsManager

private class RemoveRatingCoroutine(
    private val item: RatedMovieUi,
    private val movies: MutableState<List<RatedMovieUi>>,
) {
    suspend fun run() {
        val removed = RatingsManager.removeRating(item.movie.token)
        // Only drop the card once a rating was actually removed
        if (removed != null) {
            movies.value = readMovies(movies).filter { it.movie.token != item.movie.token }
        }
    }
}
