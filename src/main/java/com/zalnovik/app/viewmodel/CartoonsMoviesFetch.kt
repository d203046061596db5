/*
 * Fetches page 1 of items filtered by type "movie" and a fixed genre value, holding one
 * networkSlots permit during the call.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie

internal class CartoonsMoviesFetch(private val viewModel: HomeViewModel) {
    public suspend operator fun invoke(): List<Movie> {
        val semaphore = viewModel.networkSlots
        semaphore.acquire()
        try {
            return viewModel.repository.getMoviesWithFilters(FilterParams("movie", genre = "мультфильм"), 1)
        } finally {
            // Runs in finally, so errors also give the permit back.
            semaphore.release()
        }
    }
}
