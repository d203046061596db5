/*
 * Adapts an (index, item) key function to take only the index, looking up items[index].
 */
package com.zalnovik.app.ui.screens

class ItemsIndexedKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
