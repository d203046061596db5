/*
 * Renders one category chip in a lazy list, marking it selected when it equals the current
 * selection.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.PhoneCategoryItem(
    index: Int,
    items: List<String>,
    selectedCategory: String?,
    onCategoryClick: (String) -> Unit,
) {
    val category = items[index]
    val selected = selectedCategory == category
    // Remembered so the click lambda stays the same object until the category or the callback
    // changes.
    val onClick = remember(category, onCategoryClick) {
        { onCategoryClick(category) }
    }
    TvCategoryChip(
        category,
        selected,
        false,
        onClick = onClick,
    )
}
