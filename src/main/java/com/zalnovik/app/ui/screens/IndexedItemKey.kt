/*
 * Builds a lazy-list key for an index from that index and its item.
 */
package com.zalnovik.app.ui.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
