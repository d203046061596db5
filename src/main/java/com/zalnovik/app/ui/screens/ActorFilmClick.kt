/*
 * Wraps a film and its callback as a no-argument action that calls onFilm(film).
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.ActorFilm

private class ActorFilmClick(
    private val onFilm: (ActorFilm) -> Unit,
    private val film: ActorFilm,
) : () -> Unit {
    override fun invoke() {
        onFilm(film)
    }
}
