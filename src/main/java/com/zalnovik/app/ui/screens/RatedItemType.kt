package com.zalnovik.app.ui.screens

private class RatedItemType(
    private val items: List<RatedMovieUi>,
) : (Int) -> Any? {
    // Items have no content type
    override fun invoke(index: Int): Any? {
        // Touching the item keeps the same bounds check as key and span.
        items[index]
        return null
    }
}
