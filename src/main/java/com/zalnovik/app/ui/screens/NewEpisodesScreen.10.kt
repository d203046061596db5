/*
 * Draws a rounded badge with a centered red letter. One shape is shared by the shadow, clip and
 * border so all three follow the same outline. Children of the Box stack in order, so the gloss
 * overlay is drawn over the letter as well as the background.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

// Red "A" badge on a dark radial background, with a glossy vertical overlay on top.
@Composable
private fun PremiumAllaLogo(
    size: Dp,
    radius: Dp,
    fontSize: TextUnit
) {
    val shape = RoundedCornerShape(radius)

    // Shadow comes before clip so the clip does not cut the shadow off; background and border come
    // after clip, so they take the rounded corners. The radial radius of 120f is in pixels and
    // does not scale with size; by default the gradient is centered on the box and clamps to its
    // last color beyond that radius.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(shape)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF3A0000),
                        Color(0xFF120000),
                        Color(0xFF050505)
                    ),
                    radius = 120f
                )
            )
            .border(
                width = 1.dp,
                color = NetflixRed.copy(alpha = 0.58f),
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // fontSize is set by the caller apart from size, so the caller must keep the letter inside
        // the badge.
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )

        // matchParentSize covers the parent without changing how it is measured. Because this
        // overlay is declared after the Text, its highlight and dark bottom also tint the letter.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}
