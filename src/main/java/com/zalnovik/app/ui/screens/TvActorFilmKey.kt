/*
 * Adapts a per-film key function into an index-based one; out-of-range indices throw
 * IndexOutOfBoundsException.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.ActorFilm

internal class TvActorFilmKey(
    private val key: (ActorFilm) -> Any,
    private val items: List<ActorFilm>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {

        return key(items[index])
    }
}
