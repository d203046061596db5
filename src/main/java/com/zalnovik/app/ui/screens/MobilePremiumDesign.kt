/*
 * Defines a dark palette with gold accents and wraps content in a MaterialTheme using those
 * colors.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val IptvBlack = Color(0xFF050506)

val IptvPanel = Color(0xFF0B0B0E)

val IptvGold = Color(0xFFD6A84F)

/**
 * White at 62% opacity, used for muted text and onSurfaceVariant.
 */
val IptvMuted = Color.White.copy(alpha = 0.62f)

@Composable
fun MobilePremiumDesign(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = IptvGold,
            onPrimary = IptvBlack,
            secondary = Color(0xFF36F2B6),
            background = IptvBlack,
            onBackground = Color.White,
            surface = IptvPanel,
            onSurface = Color.White,
            surfaceVariant = IptvPanel,
            onSurfaceVariant = IptvMuted,
            outline = Color.White.copy(alpha = 0.18f)
        ),
        content = content
    )
}

/**
 * Reads false wherever no provider sets it; a change to a static local recomposes the whole
 * provided subtree.
 */
val LocalIptvCatalogDesign = staticCompositionLocalOf { false }
