package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class PremiumChipRowItem(
    private val items: List<Any?>,
    private val isTv: Boolean
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bit di "changed" per scope e indice, usati per saltare la ricomposizione
        var dirty = changed
        // Scope change bits: 4 means changed, 2 unchanged; index uses 32 and 16 below.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when scope and index are both unchanged and the composer is skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Every entry must be a String, or the cast throws.
        val chip = items[index] as String
        // This group is closed by the endReplaceGroup below.
        composer.startReplaceGroup(1483868272)
        sourceInformation(composer, "C*3734@133077L41:MovieDetailScreen.kt#d7lny1")
        PremiumInfoChip(chip, isTv, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
