package com.zalnovik.app.tv.screens

/*
 * Component: Custom key function lambda
 * Invariant: Invoked by infrastructure to compute stable item identity keys
 */
internal class CategoryItemsKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Throws on an index outside items; key gets the category at that index.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
