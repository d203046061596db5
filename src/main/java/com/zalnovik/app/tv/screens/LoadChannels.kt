/*
 * Fetches the channel list from the repository, passing the device flag straight through
 * unchanged.
 */
package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.data.TvRepository
import com.zalnovik.app.tv.model.TvChannel

private suspend fun loadChannels(
    repository: TvRepository,
    isTv: Boolean,
): List<TvChannel> {
    return repository.getChannels(isTv)
}
