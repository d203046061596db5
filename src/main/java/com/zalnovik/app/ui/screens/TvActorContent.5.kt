package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

@Composable
private fun TvActorHeaderButton(
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Focus is tracked locally so the border can thicken and turn amber; nothing else reads it,
    // and it resets to false whenever the button leaves composition.
    var focused by remember { mutableStateOf(false) }

    // Modifier order matters: clip comes before background so the fill is round, and
    // onFocusChanged sits before clickable so it sees the focus target that clickable adds.
    Box(
        modifier = modifier
            .padding(horizontal = 6.dp)
            .size(46.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color(0xFFFFD54F) else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(100.dp)
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}

@Composable
private fun TvActorHeaderLogo(
    boxSize: Dp,
    cornerSize: Dp,
    textSize: TextUnit
) {
    // The shadow is applied before clip so the glow is drawn outside the rounded shape instead of
    // being cut off.
    Box(
        modifier = Modifier
            .size(boxSize)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(cornerSize),
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(cornerSize))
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
                shape = RoundedCornerShape(cornerSize)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = textSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )
        // This overlay is declared after the letter, so it draws on top, lightening the top and
        // darkening the bottom of both the letter and the background.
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
