/*
 * Turns a list index into a content type by applying contentType to the element at that index.
 */
package com.zalnovik.app.ui.screens

class SeasonsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
