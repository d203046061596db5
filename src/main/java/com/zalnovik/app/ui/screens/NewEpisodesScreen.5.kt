/*
 * Builds the styling pieces for the new-episodes screen: a square icon button that lights up gold
 * when it gains focus, and a layered gradient backdrop. The button keeps its own focus flag, and
 * every visual property (size scale, glow, fill, border, icon tint) is picked from that flag on
 * each recomposition. The backdrop emits several full-size or edge-anchored boxes, one after
 * another, each painting one gradient. Later boxes paint over earlier ones.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed

// Accent colours for the premium styling: gold highlights and the focus colour.
private val PremiumGold = Color(0xFFD6A84F)
/**
 * The focused state uses this colour for the border, the glow's shadow colours and the icon tint.
 */
private val PremiumFocus = Color(0xFFFFD54F)

/**
 * With large set, the button is 46dp with a 26dp icon and grows when focused. Otherwise it is 40dp
 * with a 22dp icon and never scales.
 */
@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    large: Boolean,
    onClick: () -> Unit
) {
    // Held only while the button stays in composition, and written solely by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    val size = if (large) 46.dp else 40.dp
    val shape = RoundedCornerShape(14.dp)
    val borderColor = if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f)

    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(size)
            .scale(if (focused && large) 1.06f else 1f)
            .shadow(
                elevation = if (focused) 16.dp else 0.dp,
                shape = shape,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.48f else 0f)
            )
            .clip(shape)
            .background(
                if (focused) Color.White.copy(alpha = 0.12f)
                else Color.White.copy(alpha = 0.055f)
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = borderColor,
                shape = shape
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (large) 26.dp else 22.dp),
            tint = if (focused) PremiumFocus else Color.White
        )
    }
}

/**
 * Each box is a separate child, so the layers overlap only when the caller places this inside a
 * Box; in a Column or Row they would line up instead.
 */
@Composable
private fun PremiumNewEpisodesBackground() {
    // Base layer, a top-to-bottom fade from a dark red-black to pure black.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF120203),
                        Color(0xFF070708),
                        Color.Black
                    )
                )
            )
    )

    // A red tint over the top 380dp that fades to transparent at its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(380.dp)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.26f),
                        Color(0xFF160203).copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )

    // No center is given, so the glow sits in the middle of the box. The radius is in pixels, not
    // dp, so it covers less of the screen on denser displays.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.13f),
                        Color.Transparent
                    ),
                    radius = 1180f
                )
            )
    )

    // A fainter and tighter gold glow that uses the same default center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        PremiumGold.copy(alpha = 0.075f),
                        Color.Transparent
                    ),
                    radius = 760f
                )
            )
    )

    // Darkens a 360dp strip along the leading edge, fading from 76% black to transparent.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.76f),
                        Color.Black.copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
}
