/*
 * Draws one chip of a lazy row: the entry at index is cast to String and shown by PremiumInfoChip
 * with the isTv flag.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PremiumChipRowItem(
    private val items: List<Any?>,
    private val isTv: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val chip = items[index] as String
        PremiumInfoChip(chip, isTv)
    }
}
