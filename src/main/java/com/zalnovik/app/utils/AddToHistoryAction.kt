package com.zalnovik.app.utils

import com.zalnovik.app.data.model.Movie

suspend fun addToHistoryAction(movie: Movie) {
    // Обогащаем данные через detail, иначе берём исходный фильм
    val detail = HistoryManager.movieRepository.getMovieDetail(movie.token)
    // Fields not passed here take Movie's defaults; a null detail keeps the given movie unchanged.
    val enriched = if (detail != null) {
        Movie(detail.id, detail.token, detail.name, detail.originalName, detail.year,
            detail.poster, detail.ratingKp, detail.ratingImdb, detail.description,
            detail.heroVideoMp4, detail.trailerUrl, categoryName = detail.categoryName, ratingTmdb = detail.ratingTmdb)
    } else movie
    HistoryManager.addOnServer(enriched, 0, 0, false)
}
