/*
 * Draws an animated full-screen loading splash whose layout adapts to TV, ordinary phones and
 * short screens. One infinite transition drives two looping values: a slow reversing "breath" that
 * pulses the emblem's glow and scale, and a linear sweep that slides a red highlight along a thin
 * track. A separate one-shot Animatable fades and lifts the whole content column in when the
 * screen first enters composition. Sizes come from isTv plus the height measured by
 * BoxWithConstraints, and three previews render phone portrait, TV landscape and phone landscape.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Used as the page background and as the last stop of the emblem gradient, so the emblem's darkest
 * corner blends into the page.
 */
private val LoadingBlack = Color(0xFF050506)

@Composable
fun HomeLoadingScreen(isTv: Boolean, modifier: Modifier = Modifier) {
    // Both looping values hang off this one transition, so they run on the same clock and stop
    // together when the screen leaves composition.
    val loadingMotion = rememberInfiniteTransition(label = "home loading")
    // RepeatMode.Reverse runs 0 to 1 over 2.4 s and then back to 0, a 4.8 s cycle with no jump at
    // either end.
    val emblemBreath by loadingMotion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "emblem breath",
    )
    // The default Restart mode snaps back to 0 every 1.8 s. The snap is invisible because the
    // highlight is off the track at both 0 and 1 (see the track drawing below).
    val lightSweep by loadingMotion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_800, easing = LinearEasing),
        ),
        label = "light sweep",
    )
    // The value is remembered so recomposition keeps it. LaunchedEffect(Unit) starts only once per
    // entry into composition, so the entrance plays a single time and is not replayed on each
    // frame of the looping animations.
    val entrance = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        entrance.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing),
        )
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(LoadingBlack),
        contentAlignment = Alignment.Center,
    ) {
        // The height check wins over isTv. The 844x390 landscape preview is compact and gets an 86
        // dp emblem, and so would a TV shorter than 400 dp.
        val compactPhone = maxHeight < 400.dp
        val emblemSize = when {
            compactPhone -> 86.dp
            isTv -> 132.dp
            else -> 108.dp
        }

        // Backdrop behind the column: a red glow of radius 0.75 times the shorter side, fading to
        // transparent, plus a faint hairline at 78% of the height.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.14f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = size.minDimension * 0.75f,
                ),
                radius = size.minDimension * 0.75f,
                center = center,
            )
            drawLine(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        NetflixRed.copy(alpha = 0.25f),
                        Color.Transparent,
                    ),
                ),
                start = Offset(0f, size.height * 0.78f),
                end = Offset(size.width, size.height * 0.78f),
                strokeWidth = 1.dp.toPx(),
            )
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .widthIn(max = 560.dp)
                .graphicsLayer {
                    // Reading entrance.value inside graphicsLayer only redraws the layer. At 0 the
                    // column is invisible and 12 dp low, at 0.5 it is half opaque and 6 dp low,
                    // and at 1 it is in place.
                    alpha = entrance.value
                    translationY = (1f - entrance.value) * 12.dp.toPx()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 48 dp larger than the emblem, leaving 24 dp on each side for the glow. For example,
            // a 108 dp emblem gives a 156 dp box.
            Box(
                modifier = Modifier.size(emblemSize + 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Glow alpha follows the breath, from 0.12 at 0 up to 0.20 at 1.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                NetflixRed.copy(alpha = 0.12f + emblemBreath * 0.08f),
                                Color.Transparent,
                            ),
                        ),
                        radius = size.minDimension / 2f,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(emblemSize)
                        .graphicsLayer {
                            // Grows by up to 2.5%, so 108 dp peaks near 110.7 dp. A layer scale
                            // does not change layout, so nothing around the emblem shifts. Because
                            // it comes before clip and border, both of those scale with it.
                            scaleX = 1f + emblemBreath * 0.025f
                            scaleY = 1f + emblemBreath * 0.025f
                        }
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFF430D15),
                                    Color(0xFF1C080C),
                                    LoadingBlack,
                                ),
                            ),
                        )
                        .border(
                            width = 1.dp,
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    NetflixRed.copy(alpha = 0.70f),
                                    Color.White.copy(alpha = 0.06f),
                                ),
                            ),
                            shape = RoundedCornerShape(28.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is 56% of the emblem, for example 108 dp gives 60.48 dp.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(emblemSize * 0.56f),
                        tint = NetflixRed,
                    )
                }
            }

            Spacer(Modifier.height(if (compactPhone) 4.dp else 12.dp))
            Text(
                text = "ZalnoVik",
                color = Color.White,
                fontSize = when {
                    // The large TV title is used only when the screen is not compact. A short
                    // screen falls back to 36 sp even on TV.
                    isTv && !compactPhone -> 48.sp
                    else -> 36.sp
                },
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(if (compactPhone) 16.dp else 28.dp))
            Text(
                text = "Загружаем фильмы и сериалы...",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = if (isTv) 18.sp else 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            Canvas(
                modifier = Modifier
                    .width(if (isTv) 240.dp else 184.dp)
                    .height(2.dp),
            ) {
                // Dim full-width track. A corner radius equal to the 2 dp height rounds its ends.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.08f),
                    cornerRadius = CornerRadius(size.height),
                )
                // The segment is 40% of the track. startX moves from -0.4w at sweep 0 to 1.4w at
                // sweep 1, so the segment starts fully left of the track and ends fully right of
                // it. With w = 100 and sweep 0.5, startX = -40 + 90 = 50, which draws the segment
                // from 50 to 90.
                val segmentWidth = size.width * 0.40f
                val startX = -segmentWidth + size.width * 1.80f * lightSweep
                // The rect covers the whole track, but the gradient clamps to its transparent end
                // colours outside startX..endX, so only the moving segment is visible.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            NetflixRed,
                            Color.Transparent,
                        ),
                        startX = startX,
                        endX = startX + segmentWidth,
                    ),
                )
            }
        }
    }
}

/**
 * Previews cover the three size branches: phone portrait (not compact), TV (large title and
 * emblem) and phone landscape (compact, since 390 dp < 400 dp).
 */
@Preview(name = "Loading phone portrait", widthDp = 390, heightDp = 844, showBackground = true)
@Composable
private fun HomeLoadingPhonePreview() {
    HomeLoadingScreen(isTv = false)
}

@Preview(name = "Loading TV landscape", widthDp = 1280, heightDp = 720, showBackground = true)
@Composable
private fun HomeLoadingTvPreview() {
    HomeLoadingScreen(isTv = true)
}

@Preview(name = "Loading phone landscape", widthDp = 844, heightDp = 390, showBackground = true)
@Composable
private fun HomeLoadingLandscapePreview() {
    HomeLoadingScreen(isTv = false)
}
