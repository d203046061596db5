/*
 * Suspends while PremiumTvRepository loads channels, then returns only the channel list from that
 * result.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumTvRepository

private suspend fun loadChannelList(): List<PremiumChannel> {
    return PremiumTvRepository.loadChannels().channels
}
