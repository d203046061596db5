/*
 * Renders one premium plan card in a lazy list slot: invoke reads the plan at index from items and
 * draws it full width, never wide, highlighted only when its id is "optimal" in any letter case.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class PremiumItemContent(
    private val items: List<PremiumPlan>,
    private val onPlanClick: (PremiumPlan) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PremiumPlanCard(
            modifier = scope.run { Modifier.fillMaxWidth() },
            plan = item,
            wide = false,
            highlighted = item.id.equals("optimal", ignoreCase = true),
            onClick = remember(onPlanClick, item) { { onPlanClick(item) } }
        )
    }
}
