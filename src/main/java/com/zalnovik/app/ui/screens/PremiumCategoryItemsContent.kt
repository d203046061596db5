/*
 * Draws the category at a list index as a PremiumCategoryItem, selected when its string equals
 * selectedCategory, and passes clicks and right moves to the given handlers.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renders one category row of the category list.
class PremiumCategoryItemsContent(
    private val items: List<*>,
    private val selectedCategory: String,
    private val onSelect: Function1<String, Unit>,
    private val onMoveRight: Function0<Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int
    ) {
        val category = items[index] as String
        val selected = selectedCategory == category
        // The click lambda is kept across recompositions and is rebuilt only when onSelect or the
        // category changes.
        val onClick = remember(onSelect, category) { { onSelect(category) } }
        PremiumCategoryItem(category, selected, onClick = onClick, onMoveRight = onMoveRight)
    }
}
