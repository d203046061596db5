/*
 * Adapts a per-item content-type function to an index-based lookup over a fixed list.
 */
package com.zalnovik.app.ui.screens

class MobileProgramGuideItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
