package com.zalnovik.app.ui.components

private class ItemPlaceholderLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Content type is always null; the item is still looked up so the index is checked.
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException; the fetched value is discarded.
        items[index]
        return null
    }
}
