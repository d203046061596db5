package com.zalnovik.app.ui.screens

class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is only read for its index check
        items[index]
        // Every item shares the null content type, so all are reused alike.
        return null
    }
}
