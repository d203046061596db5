package com.zalnovik.app.ui.screens

// Maps a grid index to the key of the item at that position.
class FavoritesGridKeyAt(
    private val delegate: Function1<Any?, Any>,
    private val lookup: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within lookup, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = delegate(lookup[index])
}
