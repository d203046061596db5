/*
 * Maps a lazy-list index to the content type of that score through the selector.
 */
package com.zalnovik.app.ui.screens

class RatingDialogContentTypeLookup(
    private val contentTypeSelector: (Any?) -> Any?,
    private val scores: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSelector(scores[index])
}
