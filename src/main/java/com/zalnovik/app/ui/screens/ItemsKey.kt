/*
 * Turns a list index into the key of the item at that index.
 */
package com.zalnovik.app.ui.screens

private class ItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
