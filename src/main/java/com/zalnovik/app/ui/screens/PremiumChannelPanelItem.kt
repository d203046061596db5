/*
 * Draws one row of a lazy channel list: a logo, the channel name and a quality line. The class
 * captures the list plus the focused and current indexes, and Content looks up the row's channel
 * by index and styles it from those two flags. When one index is both focused and current, the
 * focused style wins.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnovik.app.data.premium.PremiumChannel

/**
 * All rows share these three values; each row's index is compared with focusedIndex and
 * currentIndex, so an index that matches no row marks no row.
 */
private class PremiumChannelPanelItem(
    private val items: List<PremiumChannel>,
    private val focusedIndex: Int,
    private val currentIndex: Int,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val channel = items[index]
        val focused = index == focusedIndex
        val current = index == currentIndex
        // Focus is checked first, so if index 3 is both focused and current it gets the gold
        // background, not the 14% white.
        val bg = when {
            focused -> PremiumPlayerGold
            current -> Color.White.copy(alpha = 0.14f)
            else -> Color.White.copy(alpha = 0.05f)
        }
        // The fixed 66 dp height minus 8 dp padding on each side leaves 50 dp, which the logo
        // fills.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(bg)
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) PremiumPlayerRed else PremiumPlayerLine,
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is fitted inside a white box with 6 dp padding, so its aspect ratio is
            // kept.
            AsyncImage(
                model = channel.logoUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(78.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .padding(6.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column the width left after the 78 dp logo and the 10 dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                // Focused rows draw black text over the gold background; other rows draw white
                // text.
                Text(
                    channel.name,
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    buildString {
                        append(channel.qualityLabel)
                        // The archive suffix is added only when archive is true, so quality "HD"
                        // with 7 days gives "HD • Архив 7 д.".
                        if (channel.archive) append(" • Архив ${channel.archiveDays} д.")
                    },
                    color = if (focused) Color.Black.copy(alpha = 0.72f) else PremiumPlayerMuted,
                    fontSize = 10.sp
                )
            }
        }
    }
}
