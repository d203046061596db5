package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvChannel

/*
 * Component: Favorite toggle delegate
 * Invariant: Passes the captured channel to onToggleFavorite
 */
internal class ToggleFavoriteAction(
    private val onToggleFavorite: (TvChannel) -> Unit,
    private val channel: TvChannel,
) : () -> Unit {
    /**
     * Always toggles the channel fixed at construction, even after the list changes.
     */
    override fun invoke() {
        onToggleFavorite(channel)
    }
}
