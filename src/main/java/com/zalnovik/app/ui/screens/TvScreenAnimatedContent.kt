/*
 * Renders a right-padded column of two round, half-transparent icon buttons: one opens the
 * programme guide and the other opens the channel list. Each click sets its panel's shared
 * MutableState to true and sets isControlsVisible to false. Composables that read those states
 * then recompose to show the panel and drop the controls.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three MutableState holders are passed in and shared with the caller, and this class only
 * writes to them. buttonSize is a plain number converted to dp, so 48f gives 48.dp buttons.
 */
class TvScreenAnimatedContent(
	private val buttonSize: Float,
	private val isTv: Boolean,
	private val showEpg: MutableState<Boolean>,
	private val isControlsVisible: MutableState<Boolean>,
	private val isChannelListVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
		Column(
		modifier = Modifier.padding(end = 16.dp),
		verticalArrangement = Arrangement.spacedBy(12.dp),
		horizontalAlignment = Alignment.Start
	) {
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			IconButton(
				onClick = { 
					showEpg.value = true
					isControlsVisible.value = false // Скрываем контролы
				},
				modifier = Modifier.size(buttonSize.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape)
			) { Icon(Icons.Default.List, "Guide", tint = Color.White) }
			// Caption hints appear only when isTv is true; otherwise each button shows only its
			// icon.
			if (isTv) Text("◄ TV Guide", color = Color.White.copy(0.7f), fontSize = 10.sp)
		}
		
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// Like the guide button, this click opens its panel and hides the controls in the same
			// step.
			IconButton(
				onClick = { 
					isChannelListVisible.value = true
					isControlsVisible.value = false // Скрываем контролы
				},
				modifier = Modifier.size(buttonSize.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape)
			) { Icon(Icons.Default.Menu, "Channels", tint = Color.White) }
			if (isTv) Text("► Каналы", color = Color.White.copy(0.7f), fontSize = 10.sp)
		}
	}
    }
}
