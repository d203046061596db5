/*
 * Draws a channel info panel from shared Compose state. It shows the channel name, a position and
 * group line, and then either a loading bar while EPG data loads or a block for the current
 * program. It only reads the passed MutableState values and never writes them. Any change to them
 * redraws the panel.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TVScreenChannelInfo(
    isTv: Boolean,
    currentChannel: MutableState<Channel?>,
    currentChannelIndex: MutableState<Int>,
    allChannels: MutableState<List<Channel>>,
    loadingEPG: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The name falls back to empty text when no channel is selected. The TV layout uses larger
        // type.
        Text(
            text = currentChannel.value?.name ?: "",
            color = Color.White,
            fontSize = if (isTv) 18.sp else 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The index is zero-based, so one is added: index 4 of 120 channels reads "5 / 120 •
        // group". With no channel, the group part is empty but the separator still shows.
        Text(
            text = "${currentChannelIndex.value + 1} / ${allChannels.value.size} • ${currentChannel.value?.group ?: ""}",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp
        )

        // While EPG data is loading, the progress bar takes the place of the program block, even
        // if the channel already has a currentProgram.
        if (loadingEPG.value) {
            Spacer(modifier = Modifier.height(4.dp))
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Yellow
            )
        } else {
            val program = currentChannel.value?.currentProgram
            // Nothing is drawn below the position line when there is no channel or no current
            // program.
            if (program != null) {
                Spacer(modifier = Modifier.height(8.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.2f))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "СЕЙЧАС", color = Color(0xFFFFD700), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text(text = program.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Both times go through formatTime, so their format depends on that function.
                Text(
                    text = "${formatTime(program.startTime)} - ${formatTime(program.endTime)}",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp
                )
            }
        }
    }
}
