package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private val PremiumFocus  = Color(0xFFFFD54F)

@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // Focus state is local to this button and drives size scale, shadow, fill, border and icon
    // tint together.
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(if (primary) 46.dp else 40.dp)
            .scale(if (isFocused && primary) 1.06f else 1f)
            .shadow(
                elevation = if (isFocused) 16.dp else 0.dp,
                shape = RoundedCornerShape(14.dp),
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.48f else 0f),
            )
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isFocused) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.055f)
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) PremiumFocus else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(14.dp)
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (primary) 26.dp else 22.dp),
            tint = if (isFocused) PremiumFocus else Color.White,
        )
    }
}

@Composable
fun PremiumSearchBackground() {
    // Layers draw in declaration order, each over the last: base dark gradient, red top wash, red
    // glow, gold glow, then left shade.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF120203),
                        Color(0xFF070708),
                        Color.Black
                    )
                )
            )
    )
    // Red wash is limited to the top 380dp and fades to transparent so it blends into the base
    // gradient.
    Box(
        Modifier
            .fillMaxWidth()
            .height(380.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        NetflixRed.copy(alpha = 0.26f),
                        Color(0xFF160203).copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
    // Radial gradients with no center given default to the box centre; radius is in pixels, not
    // dp.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(NetflixRed.copy(alpha = 0.13f), Color.Transparent),
                    radius = 1180f
                )
            )
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(SearchBrandGold.copy(alpha = 0.075f), Color.Transparent),
                    radius = 760f
                )
            )
    )
    // Left 360dp darkening, from 0.76 alpha to clear, gives contrast to content along that edge.
    Box(
        Modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.76f),
                        Color.Black.copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
}

/**
 * Top bar of the search-styled screens: the eyebrow line above the title, a back button only when
 * canGoBack, and a home button on the right.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumSearchTopBar(
    canGoBack: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    title: String,
    eyebrow: String,
) {
    TopAppBar(
        title = {
            Column {
                Text(eyebrow, color = SearchBrandMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        navigationIcon = { if (canGoBack) PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", true, onBack) },
        actions = { PremiumTopIconButton(Icons.Default.Home, "Главная", false, onHome) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SearchBrandBlack.copy(alpha = 0.94f), titleContentColor = Color.White),
    )
}
