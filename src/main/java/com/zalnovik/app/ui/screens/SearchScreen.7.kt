package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

private val PremiumText = Color.White
private val PremiumViolet = Color(0xFF7C4DFF)

@Composable
private fun SearchSectionTitleBlock(
    title: String,
    subtitle: String,
    compact: Boolean,
    featured: Boolean = false
) {
    // Sizes read the current configuration's screen width in dp, not this block's own width, so a
    // narrow pane on a wide screen still gets the 600dp sizes.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 8.dp)
    ) {
        Box(
            modifier = Modifier
                .width(if (compact) 5.dp else 4.dp)
                .height(if (featured) (if (compact) 46.dp else 34.dp) else (if (compact) 38.dp else 28.dp))
                .clip(RoundedCornerShape(100.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(SearchBrandGold, NetflixRed, PremiumViolet.copy(alpha = 0.72f))
                    )
                )
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = PremiumText,
                fontSize = when {
                    // Branch order matters: the first true case wins, so compact outranks width,
                    // and the 600 and 390 checks only apply when compact is false. A compact
                    // featured title is always 34sp, even on a 320dp phone.
                    featured && compact -> 34.sp
                    featured && screenWidth >= 600 -> 28.sp
                    featured && screenWidth < 390 -> 21.sp
                    featured -> 24.sp
                    compact -> 27.sp
                    screenWidth >= 600 -> 22.sp
                    // Widths from 390 to 599 fall to the else size; exactly 600 counts as wide and
                    // exactly 390 takes the middle size.
                    screenWidth < 390 -> 17.sp
                    else -> 19.sp
                },
                fontWeight = FontWeight.Black,
                letterSpacing = if (featured) 0.6.sp else 0.4.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(if (compact) 4.dp else 2.dp))
            // The subtitle ignores featured; only compact and screen width choose its size.
            Text(
                text = subtitle,
                color = SearchBrandMuted,
                fontSize = when {
                    compact -> 14.sp
                    screenWidth >= 600 -> 13.sp
                    screenWidth < 390 -> 10.sp
                    else -> 11.sp
                },
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
