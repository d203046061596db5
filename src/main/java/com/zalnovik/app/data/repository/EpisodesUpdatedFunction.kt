package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.homepreview.HomePreviewSync

// Forwards new-episode updates to the home preview sync.
internal class EpisodesUpdatedFunction(private val receiver: HomePreviewSync) : Function1<List<NewEpisode>, Unit> {
    /**
     * Passes the list through as received; any thread calling this reaches the receiver directly.
     */
    override fun invoke(episodes: List<NewEpisode>) { receiver.episodesUpdated(episodes) }
}
