/*
 * Draws a 2:3 poster card for one new episode that can take focus and be clicked. A remembered
 * `focused` flag, updated by `onFocusChanged`, drives the card's scale, tilt, shadow and border,
 * and is also passed to the bottom info. The Box stacks its layers in order: the poster image, a
 * diagonal sheen, an inset red hairline, a gold and red accent line at the top, and then the
 * badges and bottom info. Those last two are drawn by helpers that receive this BoxScope. The
 * rating comes from `rememberEpisodeCommonRating`, keyed by the episode's `movieToken`.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.ui.theme.NetflixRed
import kotlin.ranges.coerceAtLeast

/**
 * PremiumGold is used only in the top accent line. PremiumFocus colours the focused border and
 * tints the shadow, at low alpha when the card is unfocused.
 */
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumFocus = Color(0xFFFFD54F)

/**
 * isLarge picks the corner radius (18dp or 16dp) and turns on the focus scale and tilt. A non-null
 * focusRequester lets the caller move focus onto this card.
 */
@Composable
fun NewEpisodeCardVerticalPremium(
    episode: NewEpisode,
    onClick: () -> Unit,
    isLarge: Boolean = true,
    focusRequester: FocusRequester? = null
) {
    // Set to true when the card itself or any child holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (isLarge) 18.dp else 16.dp)
    // A null movieName becomes an empty string, so both the content description and the bottom
    // info receive "".
    val name = episode.movieName.orEmpty()
    val imdb = rememberEpisodeCommonRating(episode.movieToken)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .scale(if (focused && isLarge) 1.07f else 1f)
            // Slight 3D tilt of large cards while focused
            .graphicsLayer {
                // Multiplying by density keeps the perspective the same across screen densities.
                // The rotations below are in degrees and apply only to large focused cards.
                cameraDistance = 14f * density
                rotationY = if (focused && isLarge) -5f else 0f
                rotationX = if (focused && isLarge) 2f else 0f
            }
            .shadow(
                elevation = if (focused) 30.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // The gallery icon shows while the image loads, and the report icon shows if loading
        // fails. Crop fills the 2:3 frame completely.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(episode.moviePoster)
                .crossfade(true)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .build(),
            contentDescription = name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The sheen runs from a faint white at the top-left to a light dark shade at the
        // bottom-right.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = 0.055f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.12f)
                        )
                    )
                )
        )

        // The hairline is inset 2dp, so its radius shrinks by 2dp to follow the outer curve (18
        // becomes 16, 16 becomes 14). The floor keeps it at least 1dp.
        Box(
            Modifier
                .matchParentSize()
                .padding(2.dp)
                .border(
                    1.dp,
                    NetflixRed.copy(alpha = 0.11f),
                    RoundedCornerShape(((if (isLarge) 18.dp else 16.dp) - 2.dp).coerceAtLeast(1.dp))
                )
        )

        // A 1dp line across the middle 76% of the top edge, fading to transparent at both ends.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(0.76f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            PremiumGold.copy(alpha = 0.38f),
                            NetflixRed.copy(alpha = 0.32f),
                            Color.Transparent
                        )
                    )
                )
        )

        // Passing the BoxScope lets the helper align the badges inside the card.
        EpisodeTopBadges(
            this,
            episode.lastSeason,
            episode.lastEpisode,
            imdb,
            isLarge
        )
        // Drawn last, so it sits above every other layer.
        EpisodeBottomInfo(this, name, isLarge, focused)
    }
}
