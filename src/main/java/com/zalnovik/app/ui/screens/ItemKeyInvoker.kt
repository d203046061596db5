/*
 * Maps a list index to a key by applying key to that item.
 */
package com.zalnovik.app.ui.screens

private class ItemKeyInvoker(
    private val key: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
