/*
 * Draws three rounded pills over a card inside the caller's Box: a season/episode pill in the
 * top-left corner and, in the top-right corner, a column with a red tag above an optional rating
 * pill. It extends BoxScope because each group is placed with align, so it can only be called
 * inside a Box. Every size picks one of two values from isTvBrowseSurface, which makes the pills
 * slightly larger on TV browse surfaces.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import com.zalnovik.app.ui.theme.NetflixRed
import java.util.Locale

// The composable that draws the small badges placed over an episode card
// (episode label, "NEW" tag and rating).

private val PremiumGold = Color(0xFFD6A84F)

@Composable
private fun BoxScope.EpisodeTopBadges(
    season: Int,
    episode: Int,
    rating: Double?,
    isTvBrowseSurface: Boolean
) {
    // One vertical padding value is shared by all pills, so pills with the same font size have the
    // same height.
    val badgePadding = if (isTvBrowseSurface) 4.dp else 3.dp

    // Modifier order matters here: the first padding sets the gap from the card edge, clip comes
    // before background so the fill is rounded, and the last padding spaces the text inside the
    // border.
    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(if (isTvBrowseSurface) 8.dp else 7.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .border(1.dp, PremiumGold.copy(alpha = 0.50f), RoundedCornerShape(100.dp))
            .padding(
                horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                vertical = badgePadding
            )
    ) {
        Text(
            "S$season • E$episode",
            color = PremiumGold,
            fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }

    // End alignment right-aligns the stacked pills even when their widths differ.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(if (isTvBrowseSurface) 8.dp else 7.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(if (isTvBrowseSurface) 5.dp else 4.dp)
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(100.dp))
                .background(NetflixRed)
                .padding(
                    horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                    vertical = badgePadding
                )
        ) {
            Text(
                "NEW",
                color = Color.White,
                fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }

        // If rating is null, the column holds only the red tag.
        if (rating != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.Black.copy(alpha = 0.82f))
                    .border(1.dp, PremiumGold.copy(alpha = 0.72f), RoundedCornerShape(100.dp))
                    .padding(
                        horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                        vertical = badgePadding
                    )
            ) {
                Text(
                    "★ ${String.format(Locale.US, "%.1f", rating)}",
                    color = PremiumGold,
                    fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }
        }
    }
}
