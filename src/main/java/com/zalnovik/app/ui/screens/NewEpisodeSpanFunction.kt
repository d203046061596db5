/*
 * Adapts a span lambda that takes an index and an episode to the scope-and-index form a lazy grid
 * calls, looking up the episode at the given index. The scope is passed through as the receiver.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnovik.app.data.model.NewEpisode

class NewEpisodeSpanFunction(
    private val span: LazyGridItemSpanScope.(Int, NewEpisode) -> GridItemSpan,
    private val items: List<NewEpisode>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
