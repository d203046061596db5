/*
 * Renders one row of a four-column TV channel grid inside a lazy list. It reads each channel's
 * program from an EPG map and its favourite state from a set of ids, both supplied at
 * construction. Each channel becomes an equally weighted TvChannelTile. Focus requesters are
 * attached so the last opened channel, or else the grid's first tile, can be focused, and the open
 * and favourite callbacks are bound to each channel.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram

private class TvGridRowItemContent(
    private val items: List<List<TvChannel>>,
    private val epgMap: Map<Int, TvProgram?>,
    private val epgKey: (TvChannel) -> Int,
    private val favoriteIds: Set<Int>,
    private val channelKey: (TvChannel) -> Int,
    private val lastOpenedChannelId: Int?,
    private val restoreChannelFocus: FocusRequester,
    private val firstCardFocus: FocusRequester,
    private val onChannelFocusChanged: (TvChannel?) -> Unit,
    private val onMoveToTop: () -> Unit,
    private val onOpen: (TvChannel) -> Unit,
    private val onToggleFavorite: (TvChannel) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The position in the whole grid is index * 4 + itemIndex, so only row 0, item 0 gives
            // 0; row 1, item 0 gives 4. If that first tile is also the last opened one, it gets
            // restoreChannelFocus and firstCardFocus is attached nowhere.
            row.forEachIndexed { itemIndex, channel ->
                val prog = epgMap[epgKey(channel)]
                val isFav = favoriteIds.contains(channelKey(channel))
                val isLast = channel.id == lastOpenedChannelId
                // The last opened channel takes focus restoration; otherwise the very first card gets initial focus.
                val cardModifier = Modifier
                    .weight(1f)
                    .then(
                        if (isLast) Modifier.focusRequester(restoreChannelFocus)
                        else if (index * 4 + itemIndex == 0) Modifier.focusRequester(firstCardFocus)
                        else Modifier
                    )

                // Top navigation is shown only on first-row tiles. The bound lambdas are
                // remembered per callback and channel, so tiles get the same instances across
                // recompositions.
                TvChannelTile(
                    channel = channel, epg = prog, isFavorite = isFav, modifier = cardModifier,
                    onFocused = onChannelFocusChanged,
                    showTopNavigation = index == 0,
                    onMoveToTop = onMoveToTop,
                    onOpen = remember(onOpen, channel) { { onOpen(channel) } },
                    onToggleFavorite = remember(onToggleFavorite, channel) { { onToggleFavorite(channel) } }
                )
            }
            // Pad short rows so tiles keep the same width as in full rows.
            if (row.size < 4) {
                // For example, a 3-item row adds one spacer with weight 1f, matching one tile.
                repeat(4 - row.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
