package com.zalnovik.app.tv.screens

/*
 * Component: Custom contentType function lambda
 * Invariant: Invoked by infrastructure to compute item content type
 */
internal class CategoryItemsContentTypeLambda(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Always null, so all chips share one content type; bad indexes still throw.
        items[index]
        return null
    }
}
