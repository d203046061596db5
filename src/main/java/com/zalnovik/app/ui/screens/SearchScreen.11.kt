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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Pill-shaped badge with two single-line labels side by side.
@Composable
private fun SearchHomeRatingPosterBadge(
    prefix: String,
    value: String,
    accent: Color,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    valueFontSize: TextUnit,
    prefixFontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    // Clip runs before background so the fill takes the rounded shape, and padding comes last so
    // it sits inside the border. A 100.dp radius exceeds half the height of any small badge, which
    // keeps the ends fully round.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.92f))
            .border(1.dp, accent.copy(alpha = 0.82f), RoundedCornerShape(100.dp))
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Single line so a long prefix is cut off instead of wrapping and making the pill taller.
        Text(
            text = prefix,
            color = accent.copy(alpha = 0.88f),
            fontSize = prefixFontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        // Fixed 4.dp gap between the two labels, whatever padding the caller passes.
        Spacer(Modifier.width(4.dp))
        // White keeps the value readable on the near-opaque black fill, whatever the accent is.
        Text(
            text = value,
            color = Color.White,
            fontSize = valueFontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

// Pill-shaped badge with a single one-line label.
@Composable
private fun SearchHomeSmallPosterBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    // Same modifier order as the rating badge, so both badge kinds get the same pill outline.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.9f))
            .border(1.dp, textColor, RoundedCornerShape(100.dp))
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // One line only, so long text is cut off and the badge height stays fixed.
        Text(
            text = text,
            color = backgroundColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}
