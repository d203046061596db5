package com.zalnovik.app.tv.screens

/*
 * Component: Custom key function lambda
 * Invariant: Invoked by infrastructure to compute stable item identity keys
 */
internal class ChannelItemsKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Throws on an index outside items; key gets the item at that index.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
