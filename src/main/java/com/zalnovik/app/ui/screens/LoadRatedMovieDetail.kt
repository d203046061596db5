package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.RatingsManager

private class LoadRatedMovieDetail(
    private val repository: MovieRepository,
    private val rated: RatingsManager.RatedMovie,
) {
    /**
     * Fetches full detail for a rated entry by its stored token; repository errors propagate to
     * the caller.
     */
    suspend fun run(): MovieDetail = repository.getMovieDetail(rated.movieToken)
}
