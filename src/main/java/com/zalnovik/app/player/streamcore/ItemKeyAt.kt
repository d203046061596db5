/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.zalnovik.app.player.streamcore

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
