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

private val PremiumMuted = Color.White.copy(alpha = 0.62f)

@Composable
private fun PremiumCategoryLoading(tv: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremiumAllaLogo(
                if (tv) 86.dp else 70.dp,
                if (tv) 24.dp else 20.dp,
                if (tv) 54.sp else 44.sp
            )

            Spacer(Modifier.height(20.dp))

            CircularProgressIndicator(
                color = NetflixRed,
                modifier = Modifier.size(if (tv) 54.dp else 42.dp)
            )

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Загружаем каталог...",
                color = PremiumMuted,
                fontSize = if (tv) 16.sp else 13.sp
            )
        }
    }
}

@Composable
private fun BoxScope.MovieBottomInfo(
    title: String,
    tv: Boolean
) {
    // Dark gradient behind the title so it stays readable over the poster
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(if (tv) 72.dp else 66.dp)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.80f),
                        Color.Black.copy(alpha = 0.97f)
                    )
                )
            )
    )

    // This is declared after the gradient so it draws on top. The worst case fits inside the
    // gradient: on TV, 10 + 2×16 + 5 + 3 + 10 = 60dp ≤ 72dp; on phone, 9 + 2×15 + 5 + 2 + 9 = 55dp
    // ≤ 66dp.
    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                horizontal = if (tv) 9.dp else 8.dp,
                vertical = if (tv) 10.dp else 9.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = if (tv) 13.sp else 12.sp,
            fontWeight = FontWeight.Black,
            lineHeight = if (tv) 16.sp else 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(5.dp))

        // Decorative progress track with a partly filled bar
        Box(
            modifier = Modifier
                .fillMaxWidth(0.70f)
                .height(if (tv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color.White.copy(alpha = 0.24f))
        ) {
            // The fill takes 42% of a track that is itself 70% of the column width, so about 29%
            // of the row. It is a fixed value and does not depend on any input. The track's clip
            // also rounds the fill's start.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.42f)
                    .background(NetflixRed)
            )
        }
    }
}
