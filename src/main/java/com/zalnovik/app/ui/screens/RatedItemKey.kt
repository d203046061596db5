/*
 * Adapts an index-and-item key function into an index-only lookup.
 */
package com.zalnovik.app.ui.screens

private class RatedItemKey(
    private val key: (Int, RatedMovieUi) -> Any,
    private val items: List<RatedMovieUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
