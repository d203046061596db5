package com.zalnovik.app.ui.screens

import kotlin.jvm.internal.Lambda

// Maps a channel list index to the item key supplied to itemsIndexed.
class PremiumChannelItemsKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
