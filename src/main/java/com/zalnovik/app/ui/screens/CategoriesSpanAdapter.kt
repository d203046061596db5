/*
 * Adapts a span function that also takes a Category to the grid's span callback, which has only
 * scope and index. It looks up the category at that index and passes scope, index and category
 * through unchanged.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnovik.app.data.model.Category

internal class CategoriesSpanAdapter(
    private val span: (LazyGridItemSpanScope, Int, Category) -> GridItemSpan,
    private val items: List<Category>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
