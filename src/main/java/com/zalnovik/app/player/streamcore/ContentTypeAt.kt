/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package com.zalnovik.app.player.streamcore

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
