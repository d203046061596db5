/*
 * Maps a lazy-list index to the key of that score through the selector.
 */
package com.zalnovik.app.ui.screens

class RatingDialogKeyLookup(
    private val keySelector: (Any?) -> Any?,
    private val scores: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keySelector(scores[index])
}
