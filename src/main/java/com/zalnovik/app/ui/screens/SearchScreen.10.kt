package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.PosterRatingBadges
import com.zalnovik.app.ui.theme.NetflixRed

@Composable
internal fun SearchPremiumMovieCard(
    movie: Movie,
    onClick: () -> Unit,
    compact: Boolean,
    requester: FocusRequester? = null,
    resultIndex: Int = 0,
    columns: Int = 1,
    onMoveUpToSearch: () -> Unit = {},
    onFocus: () -> Unit = {}
) {
    var focused by remember { mutableStateOf(false) }
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Compact cards get the largest radius. Otherwise the radius grows with screen width: below
    // 390dp, 390–599dp and 600dp or more.
    val shape = RoundedCornerShape(
        if (compact) 18.dp
        else if (screenWidthDp >= 600) 16.dp
        else if (screenWidthDp < 390) 12.dp
        else 14.dp
    )
    // Falls back to the original name and then to a fixed placeholder, so the image description
    // and caption are never null.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .shadow(
                elevation = if (focused) 26.dp else 10.dp,
                shape = shape,
                ambientColor = NetflixRed.copy(alpha = if (focused) 0.34f else 0.06f),
                spotColor = NetflixRed.copy(alpha = if (focused) 0.44f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged {
                // hasFocus also counts a focused child, so the highlight stays on while focus is
                // inside the card.
                focused = it.isFocused || it.hasFocus
                // Runs on every focus gain, so onFocus may fire many times as the user moves
                // across results.
                if (focused) onFocus()
            }
            .onPreviewKeyEvent { event ->
                if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP &&
                    resultIndex < columns
                ) {
                    // Only cards in the first row (index below columns) send D-pad Up to the
                    // search field. Consuming the event here stops the focus system from choosing
                    // its own target. Example: with 6 columns, indices 0–5 jump up, while index 6
                    // moves to the card above it.
                    onMoveUpToSearch()
                    true
                } else false
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = movie.poster,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Large badges are used only on dense non-compact grids of 8 or more columns.
        SearchHomePosterTopBadges(this, movie, compact, large = !compact && columns >= 8)
        SearchHomePosterBottomInfo(this, title, compact)

        // A tinted overlay drawn above the poster and captions, so focus stays visible on bright
        // images.
        if (focused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(1.dp, PremiumFocus.copy(alpha = 0.9f), shape)
                    .background(PremiumFocus.copy(alpha = 0.045f))
            )
        }
    }
}

@Composable
private fun SearchHomePosterTopBadges(scope: BoxScope, movie: Movie, compact: Boolean, large: Boolean = false) {
    // Общий блок отображения рейтингов.
    PosterRatingBadges(scope, movie, compact, large, reduceAlpha = true)
}

private val PremiumFocus = Color(0xFFFFD54F)
