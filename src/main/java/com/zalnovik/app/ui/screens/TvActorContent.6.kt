package com.zalnovik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

// Gold accent used by the action button while it has focus.
private val TvActorGold = Color(0xFFFFD54F)

@Composable
private fun TvActorAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Held in remember, so it survives recomposition; it is set only from onFocusChanged and
    // starts unfocused.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Focus drives both the border (2dp gold when focused, 1dp red at 70% alpha otherwise) and the
    // arrow tint, so a remote's D-pad highlight is visible without a pointer. The surface itself
    // is transparent so the gradient row supplies the fill.
    Surface(onClick = onClick, modifier = modifier.heightIn(min = 48.dp).onFocusChanged { focused = it.hasFocus }, shape = shape, color = Color.Transparent, border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) TvActorGold else NetflixRed.copy(alpha = .7f))) { Row(Modifier.background(TvActorGradient).padding(horizontal = 22.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold); Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (focused) TvActorGold else Color.White) } }
}

/**
 * Section title with a 4x24dp red bar on its left. The trailing line takes the remaining width and
 * fades from red to white to transparent.
 */
@Composable
internal fun TvActorHeading(text: String) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Box(Modifier.size(4.dp, 24.dp).background(NetflixRed, RoundedCornerShape(2.dp))); Text(text, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold); Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(NetflixRed.copy(alpha = .32f), Color.White.copy(alpha = .07f), Color.Transparent)))) }
