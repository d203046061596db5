/*
 * Holds one composable lambda that draws a white Close icon with a fixed content description.
 * Because it is a single value on a shared object, callers reuse the same lambda instance rather
 * than building one on each composition.
 */
@file:Suppress("RedundantVisibilityModifier", "RedundantUnitExpression")

package com.zalnovik.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Close icon content shared by the player choice dialog.
internal object `ComposableSingletons$PlayerChoiceDialogKt` {
    internal val `lambda$1107939254`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть",
            tint = Color.White
        )
    }
}
