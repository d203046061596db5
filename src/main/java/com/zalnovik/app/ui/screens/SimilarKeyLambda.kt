/*
 * Maps a list index to a non-null key for the element at that index.
 */
package com.zalnovik.app.ui.screens

class SimilarKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
