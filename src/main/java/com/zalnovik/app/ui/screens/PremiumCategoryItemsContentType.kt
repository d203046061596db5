package com.zalnovik.app.ui.screens

import kotlin.jvm.internal.Lambda

// Content type for category list items; every item shares the same (null) type.
class PremiumCategoryItemsContentType(
    private val items: List<*>
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? {
        // The item is read only so that a bad index still throws; its value is discarded.
        items[index]
        return null
    }
}
