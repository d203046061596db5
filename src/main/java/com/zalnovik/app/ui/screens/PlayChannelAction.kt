/*
 * Binds a channel to onPlay. When called, it first asks epgStore to refresh the channel's alias
 * and then calls onPlay with that channel.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.data.premium.PremiumChannel

private class PlayChannelAction(
    private val epgStore: MobilePremiumEpgStore,
    private val channel: PremiumChannel,
    private val onPlay: (PremiumChannel) -> Unit
) : () -> Unit {
    override fun invoke() {
        epgStore.refresh(channel.alias)
        onPlay(channel)
    }
}
