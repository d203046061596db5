/*
 * Loads every home category concurrently and records how long it took. The constructor only holds
 * the category flows, scopes and generation; invoke passes them to CategoryLoaders and waits for
 * the work started in its local scope to finish before logging the timing.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class CategoriesLoader(
    private val newMovies: MutableStateFlow<List<Movie>>,
    private val model: HomeViewModel,
    private val supervisorScope: CoroutineScope,
    private val generation: Long,
    private val launchScope: CoroutineScope,
    private val newEpisodes: MutableStateFlow<List<NewEpisode>>,
    private val movieCategory: MutableStateFlow<List<Movie>>,
    private val serialCategory: MutableStateFlow<List<Movie>>,
    private val cartoonCategory: MutableStateFlow<List<Movie>>,
    private val animeCategory: MutableStateFlow<List<Movie>>,
    private val animeSerialCategory: MutableStateFlow<List<Movie>>,
    private val tvShowCategory: MutableStateFlow<List<Movie>>,
    private val started: Long
) {

    /**
     * coroutineScope suspends until every child started in it has completed, so the timing below
     * runs after those loads finish; if a child fails, the exception is rethrown and no timing is
     * logged.
     */
    suspend operator fun invoke() {
        coroutineScope {
            CategoryLoaders(
                newMovies, model, supervisorScope, generation, launchScope,
                newEpisodes, movieCategory, serialCategory, cartoonCategory,
                animeCategory, animeSerialCategory, tvShowCategory
            ).launchAll(this)
        }
        // started is the caller's start mark, so the logged time covers the whole load and not
        // only this call.
        timing(started, "categories ready")
    }
}
