/*
 * Runs the movies section through LoadAllCategoriesBlock.runSection, pairing the given flow,
 * scopes and generation with MovieCategoryFetch. It differs from NewMoviesLoader only in label and
 * fetch.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class MovieCategoryLoader(
    private val flow: MutableStateFlow<List<Movie>>,
    private val model: HomeViewModel,
    private val scope: CoroutineScope,
    private val generation: Long,
    private val launchScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // runSection receives a method reference, so the fetch runs only when, and as often as,
        // runSection calls it.
        LoadAllCategoriesBlock.runSection(
            model = model,
            scope = scope,
            generation = generation,
            launchScope = launchScope,
            label = "movies",
            flow = flow,
            fetch = MovieCategoryFetch(model)::invoke,
        )
    }
}
