/*
 * Maps a grid index to a content type by applying contentType to the movie at that index.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

internal class ContinueWatchingContentTypeAdapter(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
