/*
 * Click handler that reports the bound season's number to onSeasonSelected when invoked with no
 * arguments.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Season

internal class SeasonSelectCallback(
    private val onSeasonSelected: (Int) -> Unit,
    private val season: Season
) : Function0<Unit> {
    override fun invoke() {
        onSeasonSelected(season.seasonNumber)
    }
}
