/*
 * Renders one channel row in a lazy list, looking up its current program and favorite state by key
 * in the given map and set.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram

@Composable
internal fun LazyItemScope.PhoneChannelItem(
    index: Int,
    items: List<TvChannel>,
    epgMap: Map<String, TvProgram>,
    epgKey: (TvChannel) -> String,
    favoriteIds: Set<String>,
    channelKey: (TvChannel) -> String,
    onOpen: (TvChannel) -> Unit,
    onToggleFavorite: (TvChannel) -> Unit,
) {
    val channel = items[index]
    // The program is null when the map has no entry for this channel's EPG key.
    val program = epgMap[epgKey(channel)]
    val isFavorite = favoriteIds.contains(channelKey(channel))
    // Both click lambdas are remembered per channel and callback, so the row gets the same objects
    // across recompositions.
    val onOpenClick = remember(channel, onOpen) {
        { onOpen(channel) }
    }
    val onFavoriteClick = remember(channel, onToggleFavorite) {
        { onToggleFavorite(channel) }
    }
    PhoneChannelRow(
        channel = channel,
        program = program,
        isFavorite = isFavorite,
        onOpen = onOpenClick,
        onToggleFavorite = onFavoriteClick,
    )
}
