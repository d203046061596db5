/*
 * Maps a lazy-list index to the key of that episode through the selector.
 */
package com.zalnovik.app.ui.screens

class EpisodesKeyLookup(
    private val keySelector: (Any?) -> Any?,
    private val episodes: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(episodes[index])
}
