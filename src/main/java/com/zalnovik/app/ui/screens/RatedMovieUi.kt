/*
 * Pairs a movie with an integer rating as one value-equal data holder.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

internal data class RatedMovieUi(
    val movie: Movie,
    val rating: Int,
)
