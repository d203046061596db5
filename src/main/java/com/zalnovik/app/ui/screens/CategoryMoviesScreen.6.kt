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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.R
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.PosterRatingBadges

/* ─────────────────  ПОСТЕР ФИЛЬМА С АНИМАЦИЕЙ  ───────────────── */

private val PremiumFocus = Color(0xFFFFD54F)

@Composable
fun CategoryMovieCardVerticalPremium(
    movie: Movie,
    onClick: () -> Unit,
    showInfoOverlay: Boolean = true
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (showInfoOverlay) 18.dp else 16.dp)
    // The title is also the poster's content description.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    // Order matters: shadow comes before clip so it draws outside the rounded shape, the border is
    // drawn after clip, and onFocusChanged precedes focusable so it sees that node's focus.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(if (isFocused && showInfoOverlay) 1.07f else 1f)
            .graphicsLayer {
                // A larger camera distance softens the perspective of the tilt, and multiplying by
                // density keeps it alike across screen densities.
                cameraDistance = 14f * density
                // Tilt and scale apply only when focused with the overlay shown, while shadow and
                // border react to focus alone.
                rotationY = if (isFocused && showInfoOverlay) -5f else 0f
                rotationX = if (isFocused && showInfoOverlay) 2f else 0f
            }
            .shadow(
                elevation = if (isFocused) 30.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current

        // A null poster shows the fallback and a failed load shows the error image, so the card is
        // never left blank.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(movie.poster)
                .crossfade(true)
                .placeholder(R.drawable.noposter)
                .error(R.drawable.noposter)
                .fallback(R.drawable.noposter)
                .build(),
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // These are drawn after the image so they sit on top of it.
        MovieTopBadges(movie = movie, showInfoOverlay = showInfoOverlay)
        MovieBottomInfo(title = title, showInfoOverlay = showInfoOverlay)
    }
}

/* ─────────────────  TOP RATING BADGES  ───────────────── */

@Composable
private fun BoxScope.MovieTopBadges(
    movie: Movie,
    showInfoOverlay: Boolean
) {
    PosterRatingBadges(
        movie,
        showInfoOverlay,
        false,
        true
    )
}
