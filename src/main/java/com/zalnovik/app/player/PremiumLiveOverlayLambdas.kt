/*
 * Holds the live overlay's OK and on-air button labels and a white back-arrow icon as stored
 * composable lambdas. The two labels use RowScope receivers, so they fit row-shaped content slots.
 */
package com.zalnovik.app.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PremiumLiveOverlayLambdas {
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text("ОК")
    }

    /**
     * This label is tinted cyan, while the OK label uses the default text colour.
     */
    internal val liveButtonLabel: @Composable RowScope.() -> Unit = {
        Text("В ЭФИР", color = Color.Cyan)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
    }
}
