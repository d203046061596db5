/*
 * Draws the episode card for one grid index and wires its click to navigation. It reads the
 * episode from the shared list, builds a NewEpisodeNavigateAction for it, and passes the TV flag
 * on as the card's large-size switch.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.zalnovik.app.data.model.NewEpisode

class NewEpisodeItemContent(
    private val items: List<NewEpisode>,
    private val navController: NavController,
    private val isTv: Boolean,
    private val firstCardFocusRequester: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keying on the episode and controller gives the card the same callback object across
        // recompositions until either changes.
        val onClick = remember(item, navController) {
            NewEpisodeNavigateAction(item, navController)
        }
        // Only the card at index 0 gets the shared focus requester, so focus can land on the first
        // card.
        NewEpisodeCardVerticalPremium(
            episode = item,
            onClick = onClick,
            isLarge = isTv,
            focusRequester = if (index == 0) firstCardFocusRequester else null
        )
    }
}
