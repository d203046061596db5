package com.zalnovik.app.ui.screens

import kotlin.jvm.internal.Lambda

// Content type for channel list items; every item shares the same (null) type.
class PremiumChannelItemsContentType(
    private val items: List<*>
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
