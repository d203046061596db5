/*
 * Maps a list index to contentType(items[index]); an out-of-range index throws.
 */
package com.zalnovik.app.ui.screens

class ActorListContentType<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
