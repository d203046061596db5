package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "HH:mm" of a guide time; zero or negative (missing) times show as "--:--". */
internal fun formatTime(millis: Long): String {
    if (millis <= 0) return "--:--"
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
}

/**
 * One programme of TVScreen's guide window: start time and title; the programme running at [now]
 * is highlighted. [isFirst] and [index] (its place in the whole guide) are taken as TVScreen passes
 * them; the row does not use them.
 */
@Composable
fun EPGProgramRow(program: EPGProgram, now: Long, isFirst: Boolean, index: Int) {
    val isNow = now >= program.startTime && now < program.endTime
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isNow) Color(0xFF2A1A1A) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(formatTime(program.startTime), color = if (isNow) Color.Red else Color.Gray, fontSize = 13.sp)
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            program.title,
            color = if (isNow) Color.White else Color.LightGray,
            fontSize = 14.sp,
            fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
