package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Despite the name, compact = true enlarges the badge: padding 7/3dp and text 8/9sp, versus 6/2dp
 * and 7/8sp otherwise.
 */
@Composable
private fun RatingBadge(label: String, value: String, color: Color, compact: Boolean) {
    // The 100.dp corner radius exceeds half the badge height, so clip and border both draw a full
    // pill along the same edge.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.84f))
            .border(1.dp, color.copy(alpha = 0.58f), RoundedCornerShape(100.dp))
            .padding(horizontal = if (compact) 7.dp else 6.dp, vertical = if (compact) 3.dp else 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Single-line texts keep the pill at one row height.
        Text(label, color = color, fontSize = if (compact) 8.sp else 7.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Spacer(Modifier.width(3.dp))
        Text(value, color = Color.White, fontSize = if (compact) 9.sp else 8.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/**
 * Same pill as RatingBadge, with a slightly fainter border (0.50 vs 0.58 alpha).
 */
@Composable
private fun SmallTopBadge(text: String, color: Color, compact: Boolean) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.84f))
            .border(1.dp, color.copy(alpha = 0.50f), RoundedCornerShape(100.dp))
            .padding(horizontal = if (compact) 7.dp else 6.dp, vertical = if (compact) 3.dp else 2.dp)
    ) {
        Text(text, color = color, fontSize = if (compact) 9.sp else 8.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
