/*
 * Renders one channel row for each lazy-list index, pairing the channel with its current EPG
 * snapshot, which is looked up by alias in shared state.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zalnovik.app.data.premium.CurrentEpgSnapshot
import com.zalnovik.app.data.premium.CurrentEpgState
import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.now

internal class ChannelRowItem(
    private val items: List<PremiumChannel>,
    private val selected: String,
    private val epgStore: MobilePremiumEpgStore,
    private val onPlay: Function1<PremiumChannel, Unit>,
    private val onGuide: Function1<PremiumChannel, Unit>,
    private val arrowOpensGuide: Boolean,
    private val snapshotsDelegate: State<Map<String, CurrentEpgSnapshot>>
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
// A channel with no snapshot gets a null program and is not shown as loading. A row is selected
// when its alias equals the selected string. The arrowOpensGuide flag is passed as isClickable,
// and both callbacks receive this channel.
val channel = items[index]; MobileChannelRow(channel, snapshotsDelegate.value[channel.alias]?.now(), snapshotsDelegate.value[channel.alias]?.state == CurrentEpgState.LOADING, channel.alias == selected, { onPlay(channel) }, { onGuide(channel) }, isClickable = arrowOpensGuide)
    }
}
