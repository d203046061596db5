/*
 * Turns an item-level content-type function into an index-based one by looking up items[index].
 */
package com.zalnovik.app.ui.screens

class BottomItemContentTypeFunction(
    val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
