/*
 * Holds ready-built composable lambdas as single vals, so every caller reuses the same instances
 * instead of building new lambdas on each composition. None of them holds state, and they can be
 * used in any order.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the filters dialog (close icon, apply and reset button labels).
internal object ComposableSingletons_FiltersDialogKt {
    /**
     * Fixed 28dp size; the tint is white at 82% alpha, and the content description gives screen
     * readers a label.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription = "Закрыть", modifier = Modifier.size(28.dp),
            tint = Color.White.copy(alpha = 0.82f)
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * straight in as button content.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить", fontSize = 16.sp, fontWeight = FontWeight.Black)
    }

    /**
     * Uses the same 16sp size and Black weight as the reset label, so both button texts look
     * alike.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text("Применить", fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}
