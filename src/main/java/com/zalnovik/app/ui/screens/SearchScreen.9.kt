package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed

private val PremiumFocus = Color(0xFFFFD54F)
/**
 * This is the same yellow as PremiumFocus at 20% alpha, used as the focused fill behind the yellow
 * border.
 */
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

@Composable
private fun searchHeaderClearButton(
    text: String,
    onClick: () -> Unit,
    isLarge: Boolean
) {
    // With empty text nothing is composed, so the clear button takes no space and cannot receive
    // focus.
    if (text.isNotEmpty()) {
        IconButton(
            onClick = onClick
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Очистить",
                modifier = Modifier.size(if (isLarge) 24.dp else 20.dp),
                tint = Color.White.copy(alpha = 0.62f)
            )
        }
    }
}

@Composable
private fun VoiceSearchButton(
    isLarge: Boolean,
    isActive: Boolean,
    requester: FocusRequester,
    leftFocusRequester: FocusRequester,
    onClick: () -> Unit
) {
    // The flag is local, so every button instance tracks its own focus state. It starts false
    // until the first focus callback runs.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (isLarge) 20.dp else 17.dp)
    Box(
        modifier = Modifier
            .size(if (isLarge) 64.dp else 58.dp)
            .scale(if (isFocused && isLarge) 1.04f else 1f)
            .shadow(
                elevation = if (isFocused) 18.dp else 0.dp,
                shape = shape,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.32f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.44f else 0f)
            )
            .clip(RoundedCornerShape(if (isLarge) 20.dp else 17.dp))
            .background(
                when {
                    isActive -> NetflixRed
                    isFocused -> PremiumFocusSoft
                    else -> Color.White.copy(alpha = 0.055f)
                }
            )
            .border(
                width = if (isFocused || isActive) 2.dp else 1.dp,
                color = when {
                    // Focus takes priority over the active state for the border, while the
                    // background checks isActive first. A focused, active button therefore shows a
                    // red fill with a yellow border.
                    isFocused -> PremiumFocus
                    isActive -> NetflixRed
                    else -> Color.White.copy(alpha = 0.08f)
                },
                shape = RoundedCornerShape(if (isLarge) 20.dp else 17.dp)
            )
            .focusRequester(requester)
            .onFocusChanged { state -> isFocused = state.isFocused || state.hasFocus }
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Only the key-down of DPAD_LEFT is consumed, so the matching key-up and every
                // other key still reach the default focus handling. Returning true here stops the
                // system from choosing its own left neighbour, which sends focus to
                // leftFocusRequester instead.
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    leftFocusRequester.safeSearchFocus("mic_to_field")
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Голосовой поиск",
            modifier = Modifier.size(if (isLarge) 28.dp else 24.dp),
            tint = if (isFocused) PremiumFocus else Color.White
        )
    }
}
