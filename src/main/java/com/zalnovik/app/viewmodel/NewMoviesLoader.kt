/*
 * Loads the section labelled "new" through LoadAllCategoriesBlock.runSection using
 * AllCategoryMoviesFetch. Its list therefore comes from the null-category movie query rather than
 * from a query of its own.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class NewMoviesLoader(
    private val flow: MutableStateFlow<List<Movie>>,
    private val model: HomeViewModel,
    private val scope: CoroutineScope,
    private val generation: Long,
    private val launchScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // This class never reads generation or launchScope itself; it passes both to runSection
        // unchanged.
        LoadAllCategoriesBlock.runSection(
            model = model,
            scope = scope,
            generation = generation,
            launchScope = launchScope,
            label = "new",
            flow = flow,
            fetch = AllCategoryMoviesFetch(model)::invoke,
        )
    }
}
