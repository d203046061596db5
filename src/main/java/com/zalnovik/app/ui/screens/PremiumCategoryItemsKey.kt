package com.zalnovik.app.ui.screens

import kotlin.jvm.internal.Lambda

// Maps a category list index to the item key supplied to itemsIndexed.
class PremiumCategoryItemsKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? {
        // Passes both the index and the item to the key function; an out-of-range index throws.
        return key.invoke(index, items[index])
    }
}
