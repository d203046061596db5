package com.zalnovik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.ui.theme.NetflixRed

private val TvActorGold = Color(0xFFFFD54F)

// Film card for the actor screen: poster, title, year and an arrow; the border is highlighted while focused.
@Composable
private fun TvActorFilmCard(film: ActorFilm, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val lowQualityPoster = film.poster
    // Keyed on context and poster URL so the request is rebuilt only when the film changes, not on
    // every focus recomposition.
    val posterRequest = remember(context, lowQualityPoster) {
        ImageRequest.Builder(context)
            .data(film.poster)
            .size(
                width = 160,
                height = 240,
            )
            .crossfade(false)
            .build()
    }
    val shape = RoundedCornerShape(16.dp)
    val cardSurfaceRed = Color(0xFF0B0B0E)

    Surface(onClick = onClick, modifier = modifier
        .width(330.dp)
        .onFocusChanged { focused = it.hasFocus },
        shape = shape, color = cardSurfaceRed,
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) {
                TvActorGold
            } else {
                NetflixRed.copy(alpha = 0.45f)
            },
        )) {
        Row(modifier = Modifier
            .background(TvActorGradient)
            .padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(modifier = Modifier
                .size(72.dp, 108.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xFF120000)), contentAlignment = Alignment.Center) {
                Text("A", color = NetflixRed, fontSize = 32.sp, fontWeight = FontWeight.Black)
                // The letter is drawn first so it shows through until the poster loads, and stays
                // visible when the poster is null, blank or fails to load.
                if (!lowQualityPoster.isNullOrBlank()) {
                    AsyncImage(
                        model = posterRequest,
                        contentDescription = film.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Weight 1f lets the text take the width left after the 72 dp poster, the 24 dp arrow,
            // 14 dp gaps and 12 dp padding inside 330 dp.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(film.name,
                    color = Color.White,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 3, lineHeight = 24.sp,
                    overflow = TextOverflow.Ellipsis,
                )
                // The year line is left out when the year is null, so the title keeps the space.
                film.year?.let { year ->
                    Text(year.toString(), color = TvActorMuted, fontSize = 15.sp)
                }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(24.dp), tint = NetflixRed)
        }
    }
}
