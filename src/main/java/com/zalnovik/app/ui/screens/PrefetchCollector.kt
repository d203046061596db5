/*
 * For each list of aliases, asks epgStore to prefetch them along with the next 16 or fewer visible
 * channels.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.data.premium.PremiumChannel
import kotlinx.coroutines.flow.FlowCollector

private class PrefetchCollector(
    private val visible: List<PremiumChannel>,
    private val epgStore: MobilePremiumEpgStore
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // This is one past the last visible match, or 0 if nothing matches. For example, matches
        // at 3 and 5 give 6, so channels 6–21 are added.
        val position = visible.indexOfLast { it.alias in value } + 1
        epgStore.prefetch(
            value,
            visible.drop(position).take(16).map(PremiumChannel::alias)
        )
    }
}
