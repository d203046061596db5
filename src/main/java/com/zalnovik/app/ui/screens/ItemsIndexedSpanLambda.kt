/*
 * Adapts a (scope, index, item) span function to the (scope, index) form that a lazy grid span
 * takes, fetching the item as items[index].
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsIndexedSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, index, items[index])
    }
}
