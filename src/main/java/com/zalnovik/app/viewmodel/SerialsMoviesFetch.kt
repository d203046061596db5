/*
 * Fetches page 1 of the "serial" category under one shared networkSlots permit.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

internal class SerialsMoviesFetch(private val viewModel: HomeViewModel) {
    public suspend operator fun invoke(): List<Movie> {
        val semaphore = viewModel.networkSlots
        semaphore.acquire()
        try {
            // The repository category is "serial", distinct from the "serials" section key the
            // loader uses.
            return viewModel.repository.getMoviesByCategory("serial", 1)
        } finally {
            semaphore.release()
        }
    }
}
