/*
 * Calls getMoviesByCategory with a null first argument and 1 while holding one permit of the
 * model's networkSlots semaphore.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.sync.withPermit

internal class AllCategoryMoviesFetch(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(): List<Movie> = model.networkSlots.withPermit {
        model.repository.getMoviesByCategory(null, 1)
    }
}
