package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top bar for the actor screen: the brand name over the passed title, a back button on the left
 * and a home button on the right. The back button takes backFocusRequester so the caller can move
 * focus to it, which is how a remote control reaches the first control.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TvActorHeader(
    title: String,
    backFocusRequester: FocusRequester,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    // White at 62% opacity, so the subtitle sits visibly below the brand name against the
    // near-black bar.
    val muted = Color.White.copy(alpha = 0.62f)
    TopAppBar(
        modifier = Modifier.testTag("tv-actor-header"),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo size values are chosen to sit beside the 24 sp brand text; change them
                // together.
                TvActorHeaderLogo(42.dp, 13.dp, 29.sp)
                Spacer(Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("ZalnoVik", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    // Limited to one line so a long title cannot make the header taller than its
                    // single-line layout.
                    Text(title, color = muted, fontSize = 12.sp, maxLines = 1)
                }
            }
        },
        navigationIcon = {
            TvActorHeaderButton(
                Icons.Default.ArrowBack,
                "Назад",
                Modifier
                    .testTag("tv-actor-back")
                    .focusRequester(backFocusRequester),
                onBack
            )
        },
        actions = {
            TvActorHeaderButton(
                Icons.Default.Home,
                "Главная",
                Modifier.testTag("tv-actor-home"),
                onHome
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF050506),
            titleContentColor = Color.White
        )
    )
}
