/*
 * Fetches page 1 of the "anime" category while holding one networkSlots permit for the request.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

internal class AnimeMoviesFetch(private val viewModel: HomeViewModel) {
    public suspend operator fun invoke(): List<Movie> {
        val semaphore = viewModel.networkSlots
        semaphore.acquire()
        try {
            return viewModel.repository.getMoviesByCategory("anime", 1)
        } finally {
            // Runs in finally, so a failed or cancelled request still returns its permit.
            semaphore.release()
        }
    }
}
