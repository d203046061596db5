/*
 * Adapts a per-channel key function into a lookup by list index into items.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private class PhoneChannelKey(
    private val key: (TvChannel) -> Any?,
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
