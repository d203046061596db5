package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Binds the "tvShows" section key to its state flow and fetcher; the key passed to runSection
 * must stay unique per section.
 */
class TvShowCategoryLoader(
    private val tvShowCategory: MutableStateFlow<List<Movie>>,
    private val model: HomeViewModel,
    private val supervisorScope: CoroutineScope,
    private val generation: Long,
    private val launchScope: CoroutineScope,
) {
    /**
     * A new fetcher is built on each call, so it holds no state between loads.
     */
    suspend fun load() = LoadAllCategoriesBlock.runSection(
        model, supervisorScope, generation, launchScope,
        "tvShows", tvShowCategory
    ) { TvShowsFetcher(model).fetch() }
}
