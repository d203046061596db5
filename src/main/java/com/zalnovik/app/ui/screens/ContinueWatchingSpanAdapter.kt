/*
 * Adapts a span function that takes a Movie to the grid's span callback, which has only scope and
 * index. It looks up the movie at that index and passes the scope and movie on, but not the index.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnovik.app.data.model.Movie

internal class ContinueWatchingSpanAdapter(
    private val span: (LazyGridItemSpanScope, Movie) -> GridItemSpan,
    private val items: List<Movie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
