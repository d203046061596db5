/*
 * Composes one poster card for a lazy row from the item at the given index. It passes row-wide
 * sizing, TV mode and focus requesters through to PremiumMovieCard. It adds per-item
 * continue-watching progress and a click handler bound to that movie.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.zalnovik.app.data.model.Movie

internal class PremiumMovieRowItem(
    private val items: List<Movie>,
    private val isTv: Boolean,
    private val posterWidth: Dp,
    private val posterHeight: Dp,
    private val rowType: MovieRowType,
    private val context: Context,
    private val firstCardFocusRequester: FocusRequester?,
    private val seeAllFocusRequester: FocusRequester,
    private val nextSeeAllFocusRequester: FocusRequester,
    private val onMovieClick: (Movie) -> Unit,
    ) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val movie = items[index]
            val isContinueWatchingRow = rowType == MovieRowType.CONTINUE
            // Progress is looked up by movie.token on every composition of the item, for every row
            // type, not only CONTINUE rows.
            val progress = getContinueProgress(context, movie.token)
            val isFirstCard = index == 0
            // Only index 0 gets firstCardFocusRequester. The remember keyed on onMovieClick and
            // movie keeps the same PremiumMovieClick across recompositions until either key
            // changes.
            PremiumMovieCard(
                movie = movie,
                isTv = isTv,
                posterWidth = posterWidth,
                posterHeight = posterHeight,
                isContinueWatching = isContinueWatchingRow,
                progress = progress,
                firstCardFocusRequester = if (isFirstCard) firstCardFocusRequester else null,
                seeAllFocusRequester = seeAllFocusRequester,
                nextSeeAllFocusRequester = nextSeeAllFocusRequester,
                onClick = remember(onMovieClick, movie) { PremiumMovieClick(onMovieClick, movie) }
            )
    }
}
