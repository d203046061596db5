/*
 * Maps an index to the key of items[index] through key.
 */
package com.zalnovik.app.ui.screens

class ChipRowItemKeyFunction(
    val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
