/*
 * Draws one horizontal category strip: a header with the category title, a fixed subtitle and a
 * "Все" pill, then a scrolling row of poster cards that ends with a "see all" tile. CategoryRow
 * picks paddings, spacing and font sizes from isTv and the screen width, then passes each Movie to
 * PremiumCategoryMovieCard. That card layers a cropped poster, rating badges and a gradient-backed
 * title. Each card and the trailing tile keep their own remembered focus flag, and focus changes
 * drive scale, shadow and border so remote navigation stays visible. Clicks leave only through
 * onMovieClick and onSeeAllClick.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.theme.NetflixRed

private val PremiumGold   = Color(0xFFD6A84F)
/**
 * White at 62% opacity, used for the header subtitle under the category title.
 */
private val PremiumMuted  = Color.White.copy(alpha = 0.62f)

/**
 * Holds no state of its own beyond what its cards remember. The caller owns the list and handles
 * navigation, and both the header pill and the trailing tile call the same onSeeAllClick.
 */
@Composable
fun CategoryRow(
    title: String,
    movies: List<Movie>,
    onMovieClick: (Movie) -> Unit,
    onSeeAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    isTv: Boolean = true,
) {
    // ТВ с шириной экрана от 960dp считается широким.
    val configuration = LocalConfiguration.current
    // Worked breakpoints: a 1280dp TV is wide and gets edge padding 56dp, spacing 14dp and title
    // size 24sp. A 900dp TV is compact and gets 40dp, 12dp and 21sp. A non-TV screen gets 12dp,
    // 10dp and 18sp.
    val isCompactTv = isTv && configuration.screenWidthDp < 960
    val isWideTv = isTv && configuration.screenWidthDp >= 960
    // The same edgePadding insets both the header row and the start of the LazyRow, so the title
    // lines up with the first poster.
    val edgePadding = when {
        isWideTv -> 56.dp
        isCompactTv -> 40.dp
        isTv -> 32.dp
        else -> 12.dp
    }
    val rowSpacing = when {
        isWideTv -> 14.dp
        isCompactTv -> 12.dp
        isTv -> 12.dp
        else -> 10.dp
    }
    val headerTitleSize = when {
        isWideTv -> 24.sp
        isCompactTv -> 21.sp
        isTv -> 19.sp
        else -> 18.sp
    }
    val headerSubtitleSize = if (isTv) 12.sp else 10.sp

    // Horizontal padding stays zero so the LazyRow spans the full width and scrolls edge to edge.
    // The inset comes from contentPadding instead.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp,
                vertical = if (isTv) 12.dp else 8.dp,
            ),
    ) {

        // ── Шапка ─────────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = edgePadding,
                    vertical = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {

            // Название категории и подпись под ним.
            Column(
                modifier = Modifier.weight(1f),
            ) {

                // The enclosing Column has weight(1f), so a long title is cut to one ellipsized
                // line rather than pushing the "Все" pill off the row.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = headerTitleSize,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(modifier = Modifier.height(3.dp))

                // The subtitle is the same fixed text for every category, whatever the title.
                Text(
                    text = "ZalnoVik • выбрано для вас",
                    color = PremiumMuted,
                    fontSize = headerSubtitleSize,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }

            // Modifier order matters here. clip runs before background so the fill is rounded, and
            // clickable runs before padding so the whole pill, padding included, responds to
            // clicks.
            Text(
                text = "Все",
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.White.copy(alpha = 0.055f))
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(100.dp),
                    )
                    .clickable(onClick = onSeeAllClick)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = NetflixRed,
                fontSize = if (isTv) 15.sp else 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // ── ЛЕНТА ФИЛЬМОВ ─────────────────────────────────────────────────────
        LazyRow(
            contentPadding = PaddingValues(
                start = edgePadding,
                top = if (isTv) 14.dp else 10.dp,
                end = 28.dp + edgePadding,
                bottom = if (isTv) 24.dp else 18.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(rowSpacing),
        ) {

            // Lazy lists require unique keys, so two movies with the same token make the row fail.
            // Stable keys also keep each card's remembered focus flag attached to its movie when
            // the list changes.
            items(
                items = movies,
                key = { it.token },
            ) { movie ->
                PremiumCategoryMovieCard(
                    movie = movie,
                    isTv = isTv,
                    onClick = { onMovieClick(movie) },
                )
            }

            // This tile is added after every movie card, so the see-all tile still appears when
            // movies is empty.
            item {
                PremiumSeeAllCard(
                    isTv = isTv,
                    onClick = onSeeAllClick,
                )
            }
        }
    }
}

/**
 * Renders one poster card. Its focus state lives here, so each card highlights independently.
 */
@Composable
private fun PremiumCategoryMovieCard(
    movie: Movie,
    isTv: Boolean,
    onClick: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val isCompactTv = isTv && configuration.screenWidthDp < 960
    // Height follows from aspectRatio(0.67f), which fixes width divided by height. For example,
    // 132dp wide gives about 197dp tall, and 104dp wide gives about 155dp tall.
    val cardWidth = when {
        isTv && configuration.screenWidthDp >= 960 -> 132.dp
        isCompactTv -> 122.dp
        isTv -> 126.dp
        else -> 104.dp
    }
    val radius = if (isTv) 16.dp else 14.dp
    var isFocused by remember { mutableStateOf(false) }
    // The title falls back from name to originalName to a placeholder. The result serves both as
    // the image's content description and as the overlaid text.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    // Scale comes before shadow, clip and border, so all of them grow with the card.
    // onFocusChanged sits before focusable so it sees this card's focus. The scale applies only on
    // TV, while the shadow, red glow and thicker border apply on any focused card.
    Box(
        modifier = Modifier
            .width(cardWidth)
            .aspectRatio(0.67f)
            .scale(
                if (isFocused && isTv) 1.075f else 1f
            )
            .shadow(
                elevation = if (isFocused) 28.dp else 10.dp,
                shape = RoundedCornerShape(radius),
                ambientColor = if (isFocused) NetflixRed.copy(alpha = 0.28f) else Color.Black,
                spotColor = if (isFocused) NetflixRed.copy(alpha = 0.32f) else Color.Black,
            )
            .clip(RoundedCornerShape(radius))
            .background(Color(0xFF151518))
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) NetflixRed else Color.White.copy(alpha = 0.09f),
                shape = RoundedCornerShape(radius),
            )
            .onFocusChanged {
                // Writing the remembered state triggers recomposition, which swaps every
                // focus-dependent value in the modifier chain above.
                isFocused = it.isFocused
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {

        // Children of the Box are drawn in order, so the poster goes first and the badges and
        // title info paint over it. Crop fills the fixed card shape and trims whatever doesn't
        // match the 0.67 ratio.
        AsyncImage(
            model = movie.poster,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        PosterTopBadges(movie = movie, isTv = isTv)
        PosterBottomInfo(title = title, isTv = isTv)
    }
}

/**
 * The BoxScope receiver lets this helper, and PosterRatingBadges inside it, align content within
 * the card's Box. It forwards the movie and isTv with two fixed true arguments.
 */
@Composable
private fun BoxScope.PosterTopBadges(
    movie: Movie,
    isTv: Boolean,
) {
    PosterRatingBadges(movie, isTv, true, true)
}

@Composable
private fun SmallBadge(
    text: String,
    color: Color,
    borderColor: Color,
    fontSize: TextUnit,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(100.dp),
            )
            .padding(
                horizontal = horizontalPadding,
                vertical = verticalPadding,
            ),
    ) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/**
 * The gradient box is emitted before the text and both anchor to the bottom, so the title sits on
 * the darkest band. On TV, two lines at 15sp plus 10dp padding top and bottom come to about 50dp
 * at default font scale, which fits inside the 66dp gradient.
 */
@Composable
private fun BoxScope.PosterBottomInfo(
    title: String,
    isTv: Boolean,
) {
    // Затемнение низа постера под названием.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(if (isTv) 66.dp else 54.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.78f),
                        Color.Black.copy(alpha = 0.96f),
                    ),
                ),
            ),
    )

    Text(
        text = title,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                horizontal = if (isTv) 9.dp else 7.dp,
                vertical = if (isTv) 10.dp else 8.dp,
            ),
        color = Color.White,
        fontSize = if (isTv) 12.sp else 10.sp,
        fontWeight = FontWeight.Black,
        lineHeight = if (isTv) 15.sp else 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

/**
 * Width depends only on isTv, so on any TV this tile is 126dp. Movie cards on TV are 122dp or
 * 132dp depending on screen width.
 */
@Composable
private fun PremiumSeeAllCard(
    isTv: Boolean,
    onClick: () -> Unit,
) {
    val cardWidth = if (isTv) 126.dp else 104.dp
    val radius = if (isTv) 16.dp else 14.dp
    var isFocused by remember { mutableStateOf(false) }

    // Follows the same modifier order and focus pattern as the movie card. It uses a smaller focus
    // scale (1.06) and a plain shadow without the red ambient and spot colors.
    Box(
        modifier = Modifier
            .width(cardWidth)
            .aspectRatio(0.67f)
            .scale(
                if (isFocused && isTv) 1.06f else 1f
            )
            .shadow(
                elevation = if (isFocused) 24.dp else 10.dp,
                shape = RoundedCornerShape(radius),
            )
            .clip(RoundedCornerShape(radius))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF2A0506),
                        Color(0xFF111114),
                        Color.Black,
                    ),
                ),
            )
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) NetflixRed else Color.White.copy(alpha = 0.1f),
                shape = RoundedCornerShape(radius),
            )
            .onFocusChanged {
                isFocused = it.isFocused
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {

        // The Column is centered inside the Box by contentAlignment, and its own arrangement
        // centers the icon and the two text lines as one block.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            Box(
                modifier = Modifier
                    .size(if (isTv) 46.dp else 38.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(NetflixRed.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription gives the arrow icon an accessible label matching the header
                // pill, even though the tile's text already reads "СМОТРЕТЬ ВСЕ".
                Icon(
                    imageVector = Icons.Default.ArrowForward,
                    contentDescription = "Все",
                    modifier = Modifier.size(if (isTv) 28.dp else 22.dp),
                    tint = NetflixRed,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Two separate single-line Texts stack the label, letting the second word use a larger
            // size and the accent color.
            Text(
                text = "СМОТРЕТЬ",
                color = Color.White,
                fontSize = if (isTv) 11.sp else 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                maxLines = 1,
            )

            Text(
                text = "ВСЕ",
                color = NetflixRed,
                fontSize = if (isTv) 18.sp else 15.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.4.sp,
                maxLines = 1,
            )
        }
    }
}
