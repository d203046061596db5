package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that position.
class FavoritesGridSpanAt(
    private val delegate: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val lookup: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed through unchanged; only the index is resolved, and it must lie within
     * lookup.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = delegate(scope, lookup[index])
}
