/*
 * Adapts a per-item content type function into an index-based lookup over the given list.
 */
package com.zalnovik.app.ui.screens

internal class SupportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list's bounds throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
