/*
 * Gives every grid item a span of one cell, whatever its index or movie, so each card fills
 * exactly one column.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnovik.app.data.model.Movie

internal val popularItemSpan: LazyGridItemSpanScope.(index: Int, item: Movie) -> GridItemSpan =
    { _, _ -> GridItemSpan(1) }
