/*
 * Turns a per-movie grid span function into an index-based one, passing the span scope through
 * unchanged.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnovik.app.data.model.Movie

class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Movie) -> GridItemSpan,
    private val items: List<Movie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items, or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
