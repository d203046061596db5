package com.zalnovik.app.ui.screens

// Maps a grid index to the content type of the item at that position.
class FavoritesGridContentTypeAt(
    private val delegate: Function1<Any?, Any>,
    private val lookup: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index is resolved against lookup; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = delegate(lookup[index])
}
