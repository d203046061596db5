/*
 * Immutable description of one genre chip: label, navigation route, icon, accent colour and a
 * drawable resource id for TV.
 */
package com.zalnovik.app.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeGenreChip(
    val title: String,
    val route: String,
    val icon: ImageVector,
    val accent: Color,
    @DrawableRes val tvImageRes: Int,
)
