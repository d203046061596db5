/*
 * Builds one RatedMovieUi from a rated movie. The work runs under a permit from the caller's
 * shared semaphore. It fetches the details, copies them field by field into a Movie, and pairs
 * that with the user's rating. A timeout or a null detail gives null, and the list loader filters
 * those out.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun loadRatedMovieUi(
    semaphore: Semaphore,
    repository: MovieRepository,
    movie: RatingsManager.RatedMovie
): RatedMovieUi? = semaphore.withPermit {
    // The 8-second limit starts only after the permit is held, so time spent waiting in the queue
    // is not counted. When the limit runs out, the result is null and no exception is thrown.
    withTimeoutOrNull(8_000L) {
        fetchMovieDetail(repository, movie)
    }?.let { detail ->
        Movie(
            id = detail.id,
            token = detail.token,
            name = detail.name,
            originalName = detail.originalName,
            year = detail.year,
            poster = detail.poster,
            ratingKp = detail.ratingKp,
            ratingImdb = detail.ratingImdb,
            description = detail.description,
            heroVideoMp4 = detail.heroVideoMp4,
            trailerUrl = detail.trailerUrl,
            categoryName = detail.categoryName,
            ratingTmdb = detail.ratingTmdb
        )
    }?.let { ui ->
        RatedMovieUi(ui, movie.rating)
    }
}
