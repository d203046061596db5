/*
 * Turns a per-movie content type function into an index-based one by reading the movie at that
 * index.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

class IndexedItemContentType(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
