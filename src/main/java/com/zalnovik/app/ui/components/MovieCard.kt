/*
 * Renders a poster card for one movie and adapts its size, type and focus styling to the screen
 * width and to whether it runs on a TV. MovieCard reads the screen width from the configuration
 * and derives device classes from it. It feeds those classes and a focus flag into animated scale,
 * lift and title-size values and into a fixed width. The card stacks the poster, an optional dim
 * layer, the rating badges, a central play button, a bottom gradient, the title and, when focused
 * on TV, extra focus rings, in that order. Focus tracking and the optional automatic focus request
 * exist only on TV, so every focus-driven style stays at its resting value elsewhere.
 */
package com.zalnovik.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.R
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.theme.NetflixRed

private val PremiumGold = Color(0xFFD6A84F)
private val ImdbGold = Color(0xFFF5C518)

@Composable
fun MovieCard(
    movie: Movie,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isTv: Boolean = false,
    emphasized: Boolean = true,
    hideRatings: Boolean = false,
    autoRequestFocus: Boolean = false
) {
    // Only the onFocusChanged modifier writes this, and that modifier is attached only when isTv
    // is true, so off TV it stays false.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Breakpoints are in dp: below 600 is mobile, 600 up to 960 is tablet, and on TV 960 separates
    // narrow from wide. The classes overlap: a TV at 800dp is both isTablet and isTvNarrow, while
    // a non-TV screen of 960dp or more matches none of them.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val isMobile = screenWidth < 600.dp
    val isTablet = screenWidth >= 600.dp && screenWidth < 960.dp
    val isTvNarrow = isTv && configuration.screenWidthDp < 960
    val isTvWide = isTv && configuration.screenWidthDp >= 960

    // The 8% zoom and the 8dp upward lift each animate over 150 ms and apply only while a TV card
    // holds focus.
    val scale by animateFloatAsState(
        targetValue = if (focused && isTv) 1.08f else 1f,
        animationSpec = tween(150),
        label = "scale"
    )
    val offsetY by animateFloatAsState(
        targetValue = if (focused && isTv) -8f else 0f,
        animationSpec = tween(150),
        label = "offsetY"
    )
    // Non-TV tablets get 13sp and every other unfocused card, TV included, gets 12sp. Focus raises
    // it to 16sp on a wide TV or 14sp on a narrow TV.
    val titleFontSize by animateFloatAsState(
        targetValue = when {
            focused && isTvWide -> 16f
            focused && isTvNarrow -> 14f
            isTv || !isTablet -> 12f
            else -> 13f
        },
        animationSpec = tween(150),
        label = "titleSize"
    )

    // Branch order matters because the classes overlap: with ratings shown, the TV classes are
    // checked before isTablet or isMobile and emphasized is ignored. Example: a 1280dp TV with
    // ratings gets 120dp, the same TV with hideRatings and emphasized gets 140dp, and a non-TV
    // screen at 1024dp falls through to 110dp. With aspectRatio 0.67, a 120dp card is about 179dp
    // tall.
    val width = when {
        !hideRatings && isTvWide -> 120.dp
        !hideRatings && isTvNarrow -> 110.dp
        !hideRatings && isTablet -> 130.dp
        !hideRatings && isMobile -> 110.dp
        isTvWide && emphasized -> 140.dp
        isTvWide && !emphasized -> 120.dp
        isTvNarrow && emphasized -> 130.dp
        isTvNarrow && !emphasized -> 110.dp
        isTablet && emphasized -> 150.dp
        isTablet && !emphasized -> 130.dp
        isMobile && emphasized -> 130.dp
        else -> 110.dp
    }
    val badgePadding = if (isTv) 7.dp else if (isTablet) 7.dp else 6.dp
    val cornerRadius = if (isTv) 12.dp else 10.dp
    // Falls back from name to originalName and then to a fixed literal, so the title text and the
    // image description are never null.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    val cardShape = RoundedCornerShape(cornerRadius)

    // Modifier order is significant. The shadow is drawn before clipping, with clip = false, so it
    // can extend past the rounded outline, and the clip then shapes the background and border.
    // focusRequester and onFocusChanged come before focusable so they bind to that focus target.
    Box(
        modifier = modifier
            .width(width)
            .aspectRatio(0.67f)
            .offset(y = offsetY.dp)
            .scale(if (isTv) scale else 1f)
            .shadow(
                elevation = if (focused && isTv) 24.dp else 7.dp,
                shape = cardShape,
                clip = false,
                ambientColor = if (focused) NetflixRed.copy(alpha = 0.38f) else Color.Black,
                spotColor = if (focused) NetflixRed.copy(alpha = 0.42f) else Color.Black
            )
            .clip(cardShape)
            .background(Color(0xFF151518))
            .border(
                width = if (focused && isTv) 3.dp else 1.dp,
                color = if (focused && isTv) NetflixRed else Color.White.copy(alpha = 0.09f),
                shape = cardShape
            )
            .clickable(onClick = onClick)
            .then(if (isTv) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (isTv) Modifier.onFocusChanged { focused = it.isFocused } else Modifier)
            .then(if (isTv) Modifier.focusable() else Modifier)
    ) {
        // Shows the placeholder drawable while loading and the same drawable if the request fails;
        // Crop fills the card's 0.67 ratio and cuts off any overflow.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(movie.poster)
                .crossfade(true)
                .placeholder(R.drawable.noposter)
                .error(R.drawable.noposter)
                .build(),
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // Darkens the poster by 16% beneath the later layers while the TV card is focused.
        if (focused && isTv) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.16f))
            )
        }

        // Рейтинги и год — вверху постера
        PosterRatingsAndYear(movie = movie, isTv = isTv, showRatings = !hideRatings, padding = badgePadding)

        // Кнопка воспроизведения по центру постера

        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(if (isTv) 52.dp else 42.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = if (focused && isTv) 0.72f else 0.56f))
                .border(
                    width = if (focused && isTv) 2.dp else 1.5.dp,
                    color = if (focused && isTv) NetflixRed else Color.White.copy(alpha = 0.88f),
                    shape = CircleShape
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is shifted 2dp right inside the circle. The circle has its own clickable
            // that calls the same onClick as the card.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Смотреть",
                modifier = Modifier
                    .size(if (isTv) 31.dp else 24.dp)
                    .offset(x = 2.dp),
                tint = Color.White
            )
        }

        // Covers the lower 46% on TV or 44% elsewhere, fading from transparent to near-black so
        // the title has a dark backing. Focus inserts a faint red stop before the darkest one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(if (isTv) 0.46f else 0.44f)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = if (focused && isTv) {
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.70f),
                                NetflixRed.copy(alpha = 0.18f),
                                Color.Black.copy(alpha = 0.98f)
                            )
                        } else {
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.76f),
                                Color.Black.copy(alpha = 0.96f)
                            )
                        }
                    )
                )
        )

        // Line height follows the animated size plus 3sp, so 16sp gives 19sp. Text beyond two
        // lines is ellipsized, and the horizontal inset reuses badgePadding.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = badgePadding, vertical = if (isTv) 9.dp else 7.dp),
            style = androidx.compose.ui.text.TextStyle(
                shadow = androidx.compose.ui.graphics.Shadow(
                    color = Color.Black.copy(alpha = 0.75f),
                    offset = Offset(0f, 1.5f),
                    blurRadius = 4f
                )
            ),
            color = if (focused && isTv) Color.White else Color.White.copy(alpha = 0.94f),
            fontWeight = if (focused && isTv) FontWeight.Black else FontWeight.Bold,
            fontSize = titleFontSize.sp,
            lineHeight = (titleFontSize + 3f).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // These rings are drawn last, so they sit above the image, gradient and title. The red
        // outline is 4dp on a wide TV or 3dp on a narrow one, with a 1dp translucent white line
        // inside it, in addition to the container's 3dp red border.
        if (focused && isTv) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(cornerRadius))
                    .border(
                        width = if (isTvWide) 4.dp else 3.dp,
                        color = NetflixRed,
                        shape = RoundedCornerShape(cornerRadius)
                    )
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(cornerRadius))
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.42f),
                        shape = RoundedCornerShape(cornerRadius)
                    )
            )
        }
    }

    // Keyed on autoRequestFocus, so it reruns when that flag changes. The isTv check matters
    // because the requester is attached only on TV, and requesting focus through an unattached
    // FocusRequester throws. The 120 ms wait comes before the request.
    LaunchedEffect(autoRequestFocus) {
        if (autoRequestFocus && isTv) {
            kotlinx.coroutines.delay(120)
            focusRequester.requestFocus()
        }
    }
}

/**
 * An extension on BoxScope, so the badges it emits can align within the card's Box. Nothing is
 * emitted when showRatings is false, and TV cards ask for the large badge variant.
 */
@Composable
private fun BoxScope.PosterRatingsAndYear(
    movie: Movie,
    isTv: Boolean,
    showRatings: Boolean,
    padding: androidx.compose.ui.unit.Dp
) {
    if (showRatings) PosterRatingBadges(
        movie = movie,
        isLarge = isTv
    )
}

/**
 * A pill-shaped chip: the 100dp corner radius is more than half its height, which gives fully
 * round ends. Bold one-line text sits on an 80% black fill with a 1dp border in borderColor, and
 * the padding is slightly larger on TV.
 */
@Composable
private fun PremiumMiniBadge(
    text: String,
    textColor: Color,
    borderColor: Color,
    fontSize: androidx.compose.ui.unit.TextUnit,
    isTv: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.80f))
            .border(1.dp, borderColor, RoundedCornerShape(100.dp))
            .padding(horizontal = if (isTv) 7.dp else 6.dp, vertical = if (isTv) 4.dp else 3.dp)
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}
