/*
 * Draws one entry of a string list as a row in a lazy list, picking gold heading text or muted
 * body text by its first character.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ItemContent(
    private val items: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Lines starting with a digit are shown as highlighted headings.
        val isNumber = item.firstOrNull()?.isDigit() ?: false
        Text(
            text = item,
            color = if (isNumber) IptvGold else IptvMuted,
            style = if (isNumber) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge
        )
    }
}
