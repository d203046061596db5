/*
 * Maps a grid index to whatever key returns for the movie at that index, null included.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

internal class ContinueWatchingKeyAdapter(
    private val key: (Movie) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
