package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.RatingsManager

private class LoadRatedMovieDetail(
    private val repository: MovieRepository,
    private val rated: RatingsManager.RatedMovie,
) {
    /**
     * Fetches full detail for a rated entry by its stored token; the repository gives null when the
     * load fails.
     */
    suspend fun run(): MovieDetail? = repository.getMovieDetail(rated.movieToken)
}

internal suspend fun fetchMovieDetail(repository: MovieRepository, rated: RatingsManager.RatedMovie): MovieDetail? =
    LoadRatedMovieDetail(repository, rated).run()
