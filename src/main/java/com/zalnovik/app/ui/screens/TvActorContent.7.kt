package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Gold marks the focused item, both on reading text and on cards.
 */
private val TvActorGold = Color(0xFFFFD54F)

@Composable
private fun TvActorReadingText(text: String) {
    // Per-item focus flag; remembered so the border choice survives recomposition, and it starts
    // unfocused so no border is drawn until focus arrives.
    var focused by remember { mutableStateOf(false) }
    // The onFocusChanged and border modifiers sit before focusable(), which lets them observe its
    // focus, and padding after the border keeps the text 4dp inside the outline.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.hasFocus }
            .border(
                1.dp,
                if (focused) TvActorGold else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .focusable()
            .padding(4.dp),
        color = TvActorMuted,
        fontSize = 17.sp,
        lineHeight = 26.sp,
    )
}

@Composable
private fun TvActorInfoCard(section: String, entry: String) {
    val cardShape = RoundedCornerShape(16.dp)
    var cardFocused by remember { mutableStateOf(false) }
    // The card reads hasFocus, so the gold 2dp border also shows while a focusable child inside it
    // holds focus, not only the card itself.
    Column(
        modifier = Modifier
            // The facts card is slightly wider than the others.
            .width(if (entry == "Интересные факты") 280.dp else 260.dp)
            .fillMaxHeight()
            .onFocusChanged { cardFocused = it.hasFocus }
            .background(TvActorGradient, cardShape)
            .border(
                if (cardFocused) 2.dp else 1.dp,
                if (cardFocused) TvActorGold else NetflixRed.copy(alpha = 0.45f),
                cardShape,
            )
            .focusable()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Short red accent bar above the text, fixed at 24 by 3 dp regardless of card width.
        Box(modifier = Modifier.size(width = 24.dp, height = 3.dp).background(NetflixRed))
        Text(
            text = actorSectionEntry(section, entry),
            color = TvActorMuted,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
    }
}
