/*
 * Runs the episodes section through LoadAllCategoriesBlock.runSection. It passes the target flow,
 * both scopes and the generation value, and a NewEpisodesFetch bound to the same model.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.NewEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class EpisodesLoader(
    private val flow: MutableStateFlow<List<NewEpisode>>,
    private val model: HomeViewModel,
    private val scope: CoroutineScope,
    private val generation: Long,
    private val launchScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // A new NewEpisodesFetch is built on each invoke. It keeps no state beyond the model
        // reference.
        LoadAllCategoriesBlock.runSection(
            model = model,
            scope = scope,
            generation = generation,
            launchScope = launchScope,
            label = "episodes",
            flow = flow,
            fetch = NewEpisodesFetch(model)::invoke,
        )
    }
}
