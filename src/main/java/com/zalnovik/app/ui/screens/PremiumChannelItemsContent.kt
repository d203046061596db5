package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.zalnovik.app.data.premium.PremiumChannel
import kotlin.jvm.internal.Lambda

// Renders one channel row; the first row carries the list's focus requester.
class PremiumChannelItemsContent(
    private val items: List<*>,
    private val focusedChannel: PremiumChannel?,
    private val firstFocusRequester: FocusRequester,
    private val onFocus: Function1<PremiumChannel, Unit>,
    private val onOpen: Function1<PremiumChannel, Unit>,
    private val onMoveLeft: Function0<Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit>, Lambda<Unit>(4) {
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 0x6 record the receiver's change state: 0x4 if changed, 0x2 if not.
        if (changed and 0x6 == 0) {
            changed = changed or (if (composer.changed(receiver)) 0x4 else 0x2)
        }
        // Bits 0x30 record the index's change state: 0x20 if changed, 0x10 if not.
        if (changed and 0x30 == 0) {
            changed = changed or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skipping happens only when receiver and index are both unchanged and the composer is
        // skipping.
        if (changed and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // Every item must be a PremiumChannel, or this cast throws.
            val channel = items[index] as PremiumChannel
            composer.startReplaceGroup(31159187)
            sourceInformation(composer, "CP(1)*625@19499L64,628@19594L63,612@18978L742:PremiumTvScreen.kt#d7lny1")
            // Rows are matched by alias. With no focused channel, the left side is null, so only a
            // channel whose alias is null would match.
            val selected = focusedChannel?.alias == channel.alias
            // Only the first row gets the requester, so requesting it moves focus to the top of
            // the list. An empty list attaches it nowhere.
            val modifier = if (index == 0) Modifier.focusRequester(this.firstFocusRequester) else Modifier
            sourceInformationMarkerStart(composer, 1109399786, "CC(remember):PremiumTvScreen.kt#9igjgp")
            // The focus callback is rebuilt only when onFocus or the channel changes.
            val invalid = composer.changed(onFocus) or composer.changed(channel)
            var it = composer.rememberedValue()
            if (invalid || it === Composer.Companion.Empty) {
                it = { onFocus(channel) }
                composer.updateRememberedValue(it)
            }
            val onFocusChannel = it as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1109402825, "CC(remember):PremiumTvScreen.kt#9igjgp")
            // The open callback is rebuilt only when onOpen or the channel changes. It is kept in
            // its own remembered slot, separate from the focus callback.
            val invalid2 = composer.changed(onOpen) or composer.changed(channel)
            var it2 = composer.rememberedValue()
            if (invalid2 || it2 === Composer.Companion.Empty) {
                it2 = { onOpen(channel) }
                composer.updateRememberedValue(it2)
            }
            val onOpenChannel = it2 as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            PremiumChannelItem(channel, selected, modifier, onFocusChannel, onOpenChannel, onMoveLeft, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
