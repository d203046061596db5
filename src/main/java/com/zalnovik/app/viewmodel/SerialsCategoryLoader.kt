package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

/**
 * Loads the "serials" section of the home screen into its state flow.
 */
internal class SerialsCategoryLoader(
    private val serialCategory: kotlinx.coroutines.flow.MutableStateFlow<List<Movie>>,
    val viewModel: HomeViewModel,
    val supervisorScope: kotlinx.coroutines.CoroutineScope,
    val generation: Long,
    val launchScope: kotlinx.coroutines.CoroutineScope
) {
    /**
     * Wraps the fetch in runSection under the "serials" key, passing the generation and
     * both scopes through unchanged so results land in serialCategory.
     */
    suspend fun load() {
        val function = SerialsMoviesFetch(viewModel)
        LoadAllCategoriesBlock.runSection(viewModel, supervisorScope, generation, launchScope, "serials", serialCategory, function::invoke)
    }
}
