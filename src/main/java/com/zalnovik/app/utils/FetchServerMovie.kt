package com.zalnovik.app.utils

import com.zalnovik.app.data.model.Movie

suspend fun fetchServerMovie(entry: HistoryManager.ServerHistoryEntry): Movie? {
    // Returns null when no detail exists, letting resolveServerEntry fall back to the local copy.
    val detail = HistoryManager.movieRepository.getMovieDetail(entry.contentToken) ?: return null
    return Movie(detail.id, detail.token, detail.name, detail.originalName, detail.year,
        detail.poster, detail.ratingKp, detail.ratingImdb, detail.description,
        detail.heroVideoMp4, detail.trailerUrl, categoryName = detail.categoryName,
        ratingTmdb = detail.ratingTmdb)
}
