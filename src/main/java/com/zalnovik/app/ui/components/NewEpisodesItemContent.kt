/*
 * Renders one card of a lazy row of new episodes: invoke is called per index, looks up that
 * episode's year and rating in shared snapshot maps and passes them to NewEpisodeCardMain. Reading
 * the maps during composition means a card recomposes when its entry arrives later.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.zalnovik.app.data.model.NewEpisode

/**
 * Item content for the new-episodes row. Year and rating are looked up by the trimmed
 * movie token; only the first card receives the row's focus requester.
 */
internal class NewEpisodesItemContent(
    private val items: List<NewEpisode>,
    private val yearByToken: SnapshotStateMap<String, Int>,
    private val ratingByToken: SnapshotStateMap<String, Double>,
    private val onEpisodeClick: (NewEpisode) -> Unit,
    private val isTv: Boolean,
    private val isLarge: Boolean,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val actualSeeAllFocusRequester: FocusRequester,
    private val nextRowSeeAllFocusRequester: FocusRequester?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be within items, otherwise this throws IndexOutOfBoundsException.
        val episode = items[idx]
        // A token without an entry yields null, so the card gets no year; a token like " ab "
        // matches the key "ab".
        val episodeYear = yearByToken[episode.movieToken.trim()]
        val episodeRating = ratingByToken[episode.movieToken.trim()]
        // Every card sends up-navigation to this row's see-all and down-navigation to the next
        // row's, which may be null.
        NewEpisodeCardMain(
            episode = episode,
            year = episodeYear,
            rating = episodeRating,
            onClick = { onEpisodeClick(episode) },
            isTv = isTv,
            isLarge = isLarge,
            focusRequester = if (idx == 0) firstEpisodeFocusRequester else null,
            upRequester = actualSeeAllFocusRequester,
            downRequester = nextRowSeeAllFocusRequester
        )
    }
}
