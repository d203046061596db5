/*
 * Draws one genre chip for a lazy list item. The index picks both the chip and its focus
 * requester, so genreFocusRequesters must be at least as long as items. Every chip shares the same
 * up and down requesters.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class GenreFocusItem(
        val items: List<HomeGenreChip>,
        val isTv: Boolean,
        val genreFocusRequesters: List<FocusRequester>,
        val upFocusRequester: FocusRequester,
        val downFocusRequester: FocusRequester,
        val onGenreClick: (HomeGenreChip) -> Unit
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            // An index outside either list throws IndexOutOfBoundsException. A click passes this
            // chip to onGenreClick.
            val genre = items[index]
            PremiumGenreChip(
                genre,
                isTv,
                genreFocusRequesters[index],
                upFocusRequester,
                downFocusRequester,
                { onGenreClick(genre) }
            )
        }

    }
