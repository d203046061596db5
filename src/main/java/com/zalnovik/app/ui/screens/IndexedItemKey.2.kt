/*
 * Turns a per-movie key function into an index-based one by reading the movie at that index.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

class IndexedItemKey(
    private val key: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
