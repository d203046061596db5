package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalnovik.app.utils.SearchHistoryItem

/**
 * Shows the selected profile's search history, capped at 20 rows; entries beyond that stay in the
 * list but are not rendered. An empty list still draws the header and clear button.
 */
@Composable
private fun RecentSearchesBlock(
    compact: Boolean,
    list: List<SearchHistoryItem>,
    onItemClick: (SearchHistoryItem) -> Unit,
    onItemRemove: (SearchHistoryItem) -> Unit,
    onClearAll: () -> Unit
) {
    // Compact mode uses larger gaps throughout, e.g. 10dp top padding versus 6dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 10.dp else 6.dp),
        verticalArrangement = Arrangement.Top
    ) {
        SearchSectionDivider(compact = compact)
        Spacer(Modifier.height(if (compact) 8.dp else 6.dp))
        SearchSectionGlow(compact = compact)
        Spacer(Modifier.height(if (compact) 14.dp else 10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Inactive: this title is not highlighted.
            SearchSectionTitleBlock(
                title = "НЕДАВНИЕ ЗАПРОСЫ",
                subtitle = "История поиска выбранного профиля",
                compact = compact,
                active = false
            )
            // Weighted spacer pushes the clear button to the row's right edge; Row's weight scope
            // makes this valid here.
            Spacer(Modifier.weight(1f))
            RecentSearchClearButton(compact = compact, onClear = onClearAll)
        }

        Spacer(Modifier.height(if (compact) 16.dp else 12.dp))
        // Only the 20 most recent entries are shown
        list.take(20).forEach { item ->
            RecentSearchRow(
                item = item,
                compact = compact,
                onClick = { onItemClick(item) },
                onRemove = { onItemRemove(item) }
            )
            // A spacer follows every row, including the last, so the block ends with trailing gap.
            Spacer(Modifier.height(if (compact) 9.dp else 7.dp))
        }
    }
}
