package com.zalnovik.app.ui.screens

class ItemsIndexedTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    // All items share the default content type
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still throws; the result is always null.
        items[index]
        return null
    }
}
