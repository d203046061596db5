/*
 * Adapts a span function that needs the item into the index-only form that lazy grid spans take,
 * fetching the item from the list by index.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class RatedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, RatedMovieUi) -> GridItemSpan,
    private val items: List<RatedMovieUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(gridScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(gridScope, index, items[index])
}
