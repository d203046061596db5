/*
 * Maps a lazy-list index to the content type of that episode through the selector.
 */
package com.zalnovik.app.ui.screens

class EpisodesContentTypeLookup(
    private val contentTypeSelector: (Any?) -> Any?,
    private val episodes: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSelector(episodes[index])
}
