package com.zalnovik.app.data.repository

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.homepreview.HomePreviewSync

// Forwards catalog updates to the home preview sync.
internal class CatalogUpdatedFunction(private val receiver: HomePreviewSync) : Function1<List<Movie>, Unit> {
    /**
     * Passes the list through as received, with no filtering or copying here.
     */
    override fun invoke(movies: List<Movie>) { receiver.catalogUpdated(movies) }
}
