package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.zalnovik.app.data.premium.PremiumChannel

// Renders one channel row; the first row carries the list's focus requester.
class PremiumChannelItemsContent(
    private val items: List<*>,
    private val focusedChannel: PremiumChannel?,
    private val firstFocusRequester: FocusRequester,
    private val onFocus: Function1<PremiumChannel, Unit>,
    private val onOpen: Function1<PremiumChannel, Unit>,
    private val onMoveLeft: Function0<Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int
    ) {
        // Every item must be a PremiumChannel, or this cast throws.
        val channel = items[index] as PremiumChannel
        // Rows are matched by alias; with no focused channel no row is selected.
        val selected = focusedChannel?.alias == channel.alias
        // Only the first row gets the requester, so requesting it moves focus to the top of
        // the list. An empty list attaches it nowhere.
        val modifier = if (index == 0) Modifier.focusRequester(this.firstFocusRequester) else Modifier
        // The focus and open callbacks are rebuilt only when their handler or the channel changes.
        val onFocusChannel = remember(onFocus, channel) { { onFocus(channel) } }
        val onOpenChannel = remember(onOpen, channel) { { onOpen(channel) } }
        PremiumChannelItem(channel, selected, modifier, onFocusChannel, onOpenChannel, onMoveLeft)
    }
}
