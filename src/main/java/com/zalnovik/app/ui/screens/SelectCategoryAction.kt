/*
 * Turns off the favourites flag and stores the item, even a null one, as the current category.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

private class SelectCategoryAction(
    private val item: String?,
    private val favoriteCategoryState: MutableState<Boolean>,
    private val categoryState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        favoriteCategoryState.value = false
        categoryState.value = item
    }
}
