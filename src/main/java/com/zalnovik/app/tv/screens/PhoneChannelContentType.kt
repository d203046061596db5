/*
 * Maps an index to its channel's content type; an out-of-range index throws.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

private class PhoneChannelContentType(
    private val contentType: (TvChannel) -> Any?,
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
