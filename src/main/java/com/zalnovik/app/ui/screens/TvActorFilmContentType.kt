/*
 * Adapts a per-film content-type function into an index-based one over the captured film list.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.ActorFilm

internal class TvActorFilmContentType(
    private val contentType: (ActorFilm) -> Any?,
    private val items: List<ActorFilm>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {

        return contentType(items[index])
    }
}
