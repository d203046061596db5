/*
 * Calls getNewEpisodes(2, 10) under one networkSlots permit. It therefore shares the same
 * concurrency limit as the movie fetches.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.NewEpisode
import kotlinx.coroutines.sync.withPermit

internal class NewEpisodesFetch(private val model: HomeViewModel) {
    suspend operator fun invoke(): List<NewEpisode> = model.networkSlots.withPermit {
        model.repository.getNewEpisodes(2, 10)
    }
}
