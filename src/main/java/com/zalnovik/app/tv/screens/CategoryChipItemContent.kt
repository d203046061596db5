package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/*
 * Component: Category chip item body
 * Invariant: Emitted per item by itemsIndexed
 */
internal class CategoryChipItemContent(
    private val items: List<String>,
    private val selectedCategory: String,
    private val firstCategoryFocus: FocusRequester,
    private val onChannelFocusChanged: (Boolean) -> Unit,
    private val firstCardFocus: FocusRequester,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Only the first chip gets firstCategoryFocus. Focusing any chip reports focus; clicking one
        // selects it and moves focus to firstCardFocus, and runCatching swallows any failure of that
        // request. Chips with duplicate labels all show selected.
        TvCategoryChip(
            label = category,
            selected = selectedCategory == category,
            enabled = true,
            modifier = if (index == 0) Modifier.focusRequester(firstCategoryFocus) else Modifier,
            onFocused = {
                onChannelFocusChanged(true)
            },
            onClick = {
                onCategoryClick(category)
                runCatching { firstCardFocus.requestFocus() }
            },
        )
    }
}
