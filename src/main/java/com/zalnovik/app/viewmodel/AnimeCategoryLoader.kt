package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

/**
 * Loads the "anime" section of the home screen into its state flow.
 */
internal class AnimeCategoryLoader(
    private val animeCategory: kotlinx.coroutines.flow.MutableStateFlow<List<Movie>>,
    val viewModel: HomeViewModel,
    val supervisorScope: kotlinx.coroutines.CoroutineScope,
    val generation: Long,
    val launchScope: kotlinx.coroutines.CoroutineScope
) {
    /**
     * Runs the anime fetch through runSection under the "anime" key, with the caller's
     * generation and scopes, publishing into animeCategory.
     */
    suspend fun load() {
        val function = AnimeMoviesFetch(viewModel)
        LoadAllCategoriesBlock.runSection(viewModel, supervisorScope, generation, launchScope, "anime", animeCategory, function::invoke)
    }
}
