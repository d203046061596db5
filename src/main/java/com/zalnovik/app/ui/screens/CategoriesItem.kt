/*
 * Draws one cell of a category grid. It takes the category at the given index and shows it as a
 * PremiumCategoryCard. Clicking the card navigates to the "home_with_category" route with that
 * category's slug appended.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Category

internal class CategoriesItem(
    private val items: List<Category>,
    private val isTv: Boolean,
    private val isTablet: Boolean,
    private val firstCardFocusRequester: FocusRequester?,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val category = items[index]
        // Only the card at index 0 gets firstCardFocusRequester; every other card gets null. The
        // click lambda is remembered per navController and category, so recompositions reuse it
        // until either one changes.
        PremiumCategoryCard(
            category = category,
            isTv = isTv,
            isTablet = isTablet,
            requester = if (index == 0) firstCardFocusRequester else null,
            onClick = remember(navController, category) {
                { navController.navigate("home_with_category/${category.slug}") }
            }
        )
    }
}
