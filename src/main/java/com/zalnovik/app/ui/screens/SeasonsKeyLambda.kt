/*
 * Maps a list index to an item key by applying key to the element at that index.
 */
package com.zalnovik.app.ui.screens

class SeasonsKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
