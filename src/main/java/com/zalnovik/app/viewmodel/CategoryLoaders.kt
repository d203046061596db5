/*
 * Starts eight section loaders concurrently in a caller-supplied scope. All eight share model,
 * supervisorScope, generation and launchScope, and each writes its result to its own state flow.
 * Three loaders are invoked directly as functions and five through load(). Since each runs in its
 * own launch, they finish in no fixed order.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Выполняет категорийные loader'ы (8 штук) параллельно.
 */
class CategoryLoaders(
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
) {
    /**
     * Запускает все loader-корутины в [scope]. Возвращает Job последнего
     * из них (tvShowCategory) — это НЕ значит, что остальные закончены.
     */
    fun launchAll(scope: CoroutineScope): Job {
        // Каждый loader — свой дочерний launch.
        scope.launch {
            // launch returns at once, so the next loader starts without waiting for this one to
            // finish.
            NewMoviesLoader(newMovies, model, supervisorScope, generation, launchScope)()
        }
        scope.launch {
            EpisodesLoader(newEpisodes, model, supervisorScope, generation, launchScope)()
        }
        scope.launch {
            MovieCategoryLoader(movieCategory, model, supervisorScope, generation, launchScope)()
        }
        scope.launch {
            SerialsCategoryLoader(serialCategory, model, supervisorScope, generation, launchScope).load()
        }
        scope.launch {
            CartoonsCategoryLoader(cartoonCategory, model, supervisorScope, generation, launchScope).load()
        }
        scope.launch {
            AnimeCategoryLoader(animeCategory, model, supervisorScope, generation, launchScope).load()
        }
        scope.launch {
            AnimeSerialCategoryLoader(animeSerialCategory, model, supervisorScope, generation, launchScope).load()
        }
        // Only this last Job is returned. Joining it does not wait for the other seven, which
        // remain children of scope, so a caller needing all of them must wait on scope itself.
        return scope.launch {
            // Delegates to LoadAllCategoriesBlock.runSection under the "tvShows" key.
            TvShowCategoryLoader(tvShowCategory, model, supervisorScope, generation, launchScope).load()
        }
    }
}
