/*
 * Builds pieces of a new-episodes screen: an overlay that sits at the bottom of an episode card
 * and a centered loading state. Both take a tv flag that picks slightly larger sizes and spacing.
 * EpisodeBottomInfo takes the card's BoxScope so it can align its children inside the caller's
 * Box. It draws the shade before the text column, so the title and bar paint on top of the
 * gradient.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Secondary text colour, white at 62% opacity.
 */
private val PremiumMuted = Color.White.copy(0.62f)
/**
 * Amber fill used for the progress bar only while its card is focused.
 */
private val PremiumFocus = Color(0xFFFFD54F)

// Gradient shade and title with a small progress bar at the bottom of an episode card.
@Composable
private fun EpisodeBottomInfo(
    scope: BoxScope,
    title: String,
    tv: Boolean,
    focused: Boolean = false
) {
    // Gradient shade 72 dp tall on TV and 66 dp otherwise, fading from clear to almost opaque
    // black so the white title stays readable over any artwork.
    Box(
        modifier = scope
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(if (tv) 72.dp else 66.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(0.80f),
                        Color.Black.copy(0.97f)
                    )
                )
            )
    )

    // Uses the same bottom edge as the shade, so the title and bar stay inside the darkened area.
    Column(
        modifier = scope
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(horizontal = if (tv) 9.dp else 8.dp, vertical = if (tv) 10.dp else 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Limited to two lines with an ellipsis so long titles cannot grow past the shade's fixed
        // height.
        Text(
            text = title,
            color = Color.White,
            fontSize = if (tv) 13.sp else 12.sp,
            lineHeight = if (tv) 16.sp else 15.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(5.dp))

        // Grey track spanning 70% of the card width, rounded by the large corner radius that clips
        // it to a pill shape.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.70f)
                .height(if (tv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color.White.copy(0.24f))
        ) {
            // The fill is a constant 0.42 of the track's width, which is about 29% of the card
            // (0.70 × 0.42), and it fills the track's full 2–3 dp height.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.42f)
                    .background(if (focused) PremiumFocus else NetflixRed)
            )
        }
    }
}


/**
 * Full-size centered column of logo, spinner and caption, scaled up when tv is true.
 */
@Composable
private fun PremiumNewEpisodesLoading(tv: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PremiumAllaLogo(
                logoW = if (tv) 86.dp else 70.dp,
                logoH = if (tv) 24.dp else 20.dp,
                fontSize = if (tv) 54.sp else 44.sp
            )

            Spacer(Modifier.height(20.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(if (tv) 54.dp else 42.dp),
                color = NetflixRed
            )

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Загружаем новые серии...",
                color = PremiumMuted,
                fontSize = if (tv) 16.sp else 13.sp
            )
        }
    }
}
