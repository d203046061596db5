/*
 * Builds the top app bar for the new episodes screen, with a logo and two-line title in the
 * middle, a back button on the left and a home button on the right. One compact flag picks every
 * size, and the two callbacks come straight from the caller.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Subtitle text colour: white at 62% opacity, so it reads as secondary to the title.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PremiumNewEpisodesTopBar(
    compact: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With compact true the sizes are larger, 42×13 dp at 29 sp, against 34×10 dp at
                // 23 sp when it is false.
                PremiumAllaLogo(width = if (compact) 42.dp else 34.dp, height = if (compact) 13.dp else 10.dp, size = if (compact) 29.sp else 23.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    // One line with an ellipsis keeps the title from wrapping and growing the
                    // bar's height.
                    Text("Новые серии", color = Color.White, fontSize = if (compact) 25.sp else 19.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("ZalnoVik • свежие эпизоды сериалов", color = PremiumMuted, fontSize = if (compact) 12.sp else 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        navigationIcon = { PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", compact, onBack) },
        actions = { PremiumTopIconButton(Icons.Default.Home, "Главная", compact, onHome) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black.copy(alpha = 0.94f), titleContentColor = Color.White)
    )
}
