/*
 * Turns one token into a Movie for the top row. It reuses the shared details map through
 * LoadAllCategoriesBlock.detail, so a token already requested elsewhere is not fetched twice.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class TopMovieLoader(
    private val token: String,
    private val model: HomeViewModel,
    private val details: MutableMap<String, Deferred<MovieDetail?>>,
    private val supervisorScope: CoroutineScope,
    private val launchScope: CoroutineScope,
    private val generation: Long
) {

    suspend operator fun invoke(): Movie? {
        val detail = LoadAllCategoriesBlock.detail(details, supervisorScope, model, launchScope, generation, token)
        // A missing detail gives null, which the caller filters out instead of failing.
        return if (detail != null) model.toMovie(detail) else null
    }
}
