package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed

// Shared colours and gradient brush, plus the composable that draws
// the layered gradient background behind the actor screen.
private val TvActorGold = Color(0xFFFFD54F)
val TvActorMuted = Color(0xFFC7CCD3)
private val TvActorGradient = Brush.horizontalGradient(
    listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505))
)

@Composable
private fun TvActorBackground() {
    // Four boxes stack in draw order, each painted over the last: an opaque base gradient first,
    // then translucent layers, so reordering would hide the base.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF120203), Color(0xFF070708), Color.Black))))
    // Only the top 380dp gets this red wash, fading to transparent so it blends into the base
    // below.
    Box(Modifier.fillMaxWidth().height(380.dp).background(Brush.verticalGradient(listOf(NetflixRed.copy(alpha = .26f), Color(0xFF160203).copy(alpha = .30f), Color.Transparent))))
    // Radial gradients default to the box centre; radius is in pixels, so the glow's reach varies
    // with screen density.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(NetflixRed.copy(alpha = .13f), Color.Transparent), radius = 1180f)))
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFFD6A84F).copy(alpha = .075f), Color.Transparent), radius = 760f)))
}
