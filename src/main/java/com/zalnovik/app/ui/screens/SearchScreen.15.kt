package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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

/**
 * White at 62% opacity, used for secondary text on the dark background.
 */

@Composable
private fun PremiumSearchEmptyResult(large: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (large) 360.dp else 300.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🔍", fontSize = if (large) 64.sp else 48.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                "Ничего не найдено",
                color = Color.White,
                fontSize = if (large) 22.sp else 18.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Попробуйте изменить запрос",
                color = SearchBrandMuted,
                fontSize = if (large) 16.sp else 13.sp
            )
        }
    }
}

@Composable
private fun PremiumAllaLogo(
    size: Dp,
    radius: Dp,
    fontSize: TextUnit
) {
    // Modifier order matters: shadow is drawn before clip so it falls outside the rounded shape,
    // then clip bounds the gradient, and the border is drawn last on the same radius so it sits
    // over the clipped fill.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(radius),
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(radius))
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505)),
                    radius = 120f
                )
            )
            .border(1.dp, NetflixRed.copy(alpha = 0.58f), RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center
    ) {
        // The letter is drawn first and the highlight Box after it, so the gloss gradient paints
        // over the text; swapping them would leave the letter unshaded.
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )

        // Glossy highlight overlay on top of the letter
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
