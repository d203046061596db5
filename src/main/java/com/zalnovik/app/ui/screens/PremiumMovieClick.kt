package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

/**
 * Binds a movie row card's movie to the click callback as a stable function object.
 */
internal class PremiumMovieClick(
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie,
    ) : () -> Unit {
    public override operator fun invoke() {
            onMovieClick(movie)
    }
}
