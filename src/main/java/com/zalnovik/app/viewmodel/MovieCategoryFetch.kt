/*
 * Calls getMoviesByCategory with "movie" and 1 while holding one networkSlots permit, which
 * withPermit releases even if the call throws.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.sync.withPermit

internal class MovieCategoryFetch(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(): List<Movie> = model.networkSlots.withPermit {
        model.repository.getMoviesByCategory(
            "movie",
            1,
        )
    }
}
