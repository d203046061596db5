/*
 * Draws the empty state shown when there are no new episodes: a centred column with the logo, a
 * heading, a muted hint and a rounded button that calls back on click. The single large flag flows
 * from the column into the button and picks every size, spacing and font size from two fixed sets.
 * The button keeps its own focus flag, which drives its scale, glow and border so it stands out
 * under remote or keyboard focus.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

@Composable
private fun PremiumNewEpisodesEmpty(
    large: Boolean,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // All three sizes come from the large flag, for example 96.dp, 26.dp and 62.sp when large
        // and 76.dp, 22.dp and 48.sp otherwise.
        PremiumAllaLogo(if (large) 96.dp else 76.dp, if (large) 26.dp else 22.dp, if (large) 62.sp else 48.sp)
        Spacer(Modifier.height(24.dp))
        Text("Новых серий пока нет", color = Color.White, fontSize = if (large) 28.sp else 21.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        // The hint is capped at two lines so a narrow screen cannot push the button down with
        // extra text.
        Text("Когда появятся свежие эпизоды, они будут здесь", color = PremiumMuted, fontSize = if (large) 17.sp else 13.sp, maxLines = 2)
        Spacer(Modifier.height(26.dp))
        PremiumHomeButton(large = large, onClick = onClick)
    }
}

@Composable
private fun PremiumHomeButton(large: Boolean, onClick: () -> Unit) {
    // Focus is local remembered state and is lost when the button leaves composition.
    var focused by remember { mutableStateOf(false) }

    // Modifier order matters: scale comes before shadow so the glow grows with the button, and
    // clip comes before background so the red fill takes the rounded shape. The 1.05 zoom applies
    // only when focused and large. When unfocused the shadow has zero elevation and zero alpha, so
    // no glow shows. Padding comes last, so the click area covers the whole pill.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .scale(if (focused && large) 1.05f else 1f)
            .shadow(
                elevation = if (focused) 18.dp else 0.dp,
                shape = RoundedCornerShape(100.dp),
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0f)
            )
            .clip(RoundedCornerShape(100.dp))
            .background(NetflixRed)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) PremiumFocus else NetflixRed,
                shape = RoundedCornerShape(100.dp)
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() }
            .padding(horizontal = if (large) 20.dp else 15.dp, vertical = if (large) 12.dp else 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Home, contentDescription = "Главная", modifier = Modifier.size(if (large) 20.dp else 18.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text("На главную", color = Color.White, fontSize = if (large) 15.sp else 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Sets the muted hint colour: white at 62% opacity.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)

/**
 * Sets the accent used for the focused button's border and its glow.
 */
private val PremiumFocus = Color(0xFFFFD54F)
