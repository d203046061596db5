/*
 * Shows a category name as text, using a fixed label for a null item, and bolds it only when it is
 * the selected category.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun CategoryLabel(
    item: String?,
    branded: Boolean,
    favoriteCategoryState: MutableState<Boolean>,
    categoryState: MutableState<String?>
) {
    Text(
        text = item ?: "Все",
        fontWeight = if (branded && !favoriteCategoryState.value && categoryState.value == item) {
            FontWeight.SemiBold
        } else {
            null
        }
    )
}
