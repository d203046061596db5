/*
 * Binds one movie to onMovieClick as a no-argument action that reports that movie when invoked.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

class MovieClickAction(val onMovieClick: (Movie) -> Unit, val movie: Movie) : () -> Unit {
    override fun invoke() {
        onMovieClick(movie)
    }

}
