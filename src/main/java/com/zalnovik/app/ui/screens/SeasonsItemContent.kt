/*
 * Renders one season card for a lazy list slot. The card is marked selected when its number equals
 * selectedSeason, and its clicks go through SeasonSelectCallback.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalnovik.app.data.model.Season

class SeasonsItemContent(
    private val items: List<Season>,
    private val selectedSeason: Int,
    private val isTv: Boolean,
    private val onSeasonSelected: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val season = items[index]

        PremiumSeasonCard(
            seasonNumber = season.seasonNumber,
            episodesCount = if (!season.episodes.isNullOrEmpty()) season.episodes.size else season.episodesCount,
            isSelected = selectedSeason == season.seasonNumber,
            isTv = isTv,
            onClick = remember(onSeasonSelected, season) { SeasonSelectCallback(onSeasonSelected, season) }
        )
    }
}
