/*
 * Draws one genre as a mobile discovery card for a lazy list item. It uses the chip's title, its
 * TV image and the shared card width, and a click passes the chip to onGenreClick.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class GenreStripItem(
        val items: List<HomeGenreChip>,
        val cardWidth: Dp,
        val onGenreClick: (HomeGenreChip) -> Unit
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            val genre = items[index]
            // For a chip whose route is drama, the fourth argument is genre_drama.
            MobileDiscoveryCard(
                genre.title,
                genre.tvImageRes,
                cardWidth,
                "genre_${genre.route}",
                { onGenreClick(genre) }
            )
        }

    }
