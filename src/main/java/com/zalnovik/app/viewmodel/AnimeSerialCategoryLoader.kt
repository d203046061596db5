package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Binds the "animeSerials" section key to its state flow and fetcher; the key passed to
 * runSection must stay unique per section.
 */
class AnimeSerialCategoryLoader(
    private val animeSerialCategory: MutableStateFlow<List<Movie>>,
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
        "animeSerials", animeSerialCategory
    ) { AnimeSerialsFetcher(model).fetch() }
}
