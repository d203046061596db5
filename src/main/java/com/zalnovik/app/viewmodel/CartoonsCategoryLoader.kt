/*
 * Fills the cartoons section: load builds a CartoonsMoviesFetch and runs it through runSection
 * under the "cartoons" key, writing into cartoonCategory.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

/**
 * Loads the "cartoons" section of the home screen into its state flow.
 */
internal class CartoonsCategoryLoader(
    private val cartoonCategory: kotlinx.coroutines.flow.MutableStateFlow<List<Movie>>,
    val viewModel: HomeViewModel,
    val supervisorScope: kotlinx.coroutines.CoroutineScope,
    val generation: Long,
    val launchScope: kotlinx.coroutines.CoroutineScope
) {
    suspend fun load() {
        val function = CartoonsMoviesFetch(viewModel)
        // The generation and both scopes pass through unchanged, and function::invoke hands
        // runSection a plain suspend function.
        LoadAllCategoriesBlock.runSection(viewModel, supervisorScope, generation, launchScope, "cartoons", cartoonCategory, function::invoke)
    }
}
