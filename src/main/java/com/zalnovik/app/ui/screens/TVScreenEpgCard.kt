/*
 * Wraps the programme guide in a large rounded overlay card and hands all of its content to
 * TVScreenEpgContent, forwarding the list scroll state and the six state holders unchanged.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// EPG overlay card shown while the programme guide is visible.
@Composable
internal fun AnimatedVisibilityScope.TVScreenEpgCard(
    epgListState: LazyListState,
    currentChannel: MutableState<Channel?>,
    loadingEPG: MutableState<Boolean>,
    showEPG: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
    allEPGPrograms: MutableState<List<EPGProgram>>,
    focusedEPGIndex: MutableState<Int>,
) {
    // The card takes 90% of the available width and 70% of the available height. Its dark
    // background at 97% opacity keeps the guide readable over the playing video.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.7f),
        shape = RoundedCornerShape(16.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color(0xFF1A1A1A).copy(alpha = 0.97f),
            ),
    ) {
        // The arguments are positional, so their order must match TVScreenEpgContent's parameters.
        // The three Boolean holders sit side by side here, and swapping any two of them would
        // still compile.
        TVScreenEpgContent(
            epgListState,
            currentChannel,
            loadingEPG,
            showEPG,
            isControlsVisible,
            allEPGPrograms,
            focusedEPGIndex,
        )
    }
}
