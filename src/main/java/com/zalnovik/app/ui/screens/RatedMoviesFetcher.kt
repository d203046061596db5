package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.coroutineScope

private suspend fun fetchRatedMovies(repository: MovieRepository): List<RatedMovieUi> {
    val ratings = RatingsManager.getRatedMovies()
    // Waits for every detail load; one failure cancels the rest.
    return coroutineScope {
        loadRatedMovieUiList(ratings, repository)
    }
}
