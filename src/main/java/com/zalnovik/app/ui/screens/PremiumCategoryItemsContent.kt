package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

// Renders one category row of the category list.
class PremiumCategoryItemsContent(
    private val items: List<*>,
    private val selectedCategory: String,
    private val onSelect: Function1<String, Unit>,
    private val onMoveRight: Function0<Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit>, Lambda<Unit>(4) {
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 0x6 track whether the receiver changed. When unset, the composer is asked and 0x4
        // (changed) or 0x2 (unchanged) is recorded.
        if (changed and 0x6 == 0) {
            changed = changed or (if (composer.changed(receiver)) 0x4 else 0x2)
        }
        // Bits 0x30 do the same for the index: 0x20 if changed, 0x10 if not.
        if (changed and 0x30 == 0) {
            changed = changed or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The row is skipped only when both inputs are known unchanged and the composer allows
        // skipping.
        if (changed and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // Every item must be a String, or this cast throws.
            val category = items[index] as String
            composer.startReplaceGroup(-1745309680)
            sourceInformation(composer, "C*443@14539L66,438@14334L336:PremiumTvScreen.kt#d7lny1")
            val selected = selectedCategory == category
            sourceInformationMarkerStart(composer, -749030683, "CC(remember):PremiumTvScreen.kt#9igjgp")
            // The click lambda is rebuilt only when onSelect or the category changes. Otherwise
            // the remembered callback is reused across recompositions.
            val invalid = composer.changed(onSelect) or composer.changed(category)
            var it = composer.rememberedValue()
            if (invalid || it === Composer.Companion.Empty) {
                it = { onSelect(category) }
                composer.updateRememberedValue(it)
            }
            val onClick = it as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The final 4 marks the modifier argument as defaulted, since null is passed for it.
            PremiumCategoryItem(category, selected, null, onClick, onMoveRight, composer, 0, 4)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
