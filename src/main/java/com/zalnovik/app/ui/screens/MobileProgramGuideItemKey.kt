/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.zalnovik.app.ui.screens

class MobileProgramGuideItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items.get(index))
}
