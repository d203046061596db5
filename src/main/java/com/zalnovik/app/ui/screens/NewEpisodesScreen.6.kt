/*
 * Draws the decorative header for a list of recent episodes as one private, stateless composable
 * that keeps no state between calls. The isLarge flag is checked first and selects the larger size
 * everywhere. When it is false, the two title texts also read the current screen width in dp to
 * choose their font size. The caller's count is used in only one place: it is appended to the
 * subtitle.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

/**
 * The subtitle colour is white at 62 percent opacity, so it reads as secondary text against the
 * title.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
/**
 * The gold and violet below are fully opaque ARGB values, because their leading byte is FF. They
 * appear only inside the gradients of this header.
 */
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumViolet = Color(0xFF7C4DFF)

// Premium header of the new episodes screen: accent bars, gradients and the two
// title lines, with sizes that depend on the layout flag and the screen width.
@Composable
private fun PremiumNewEpisodesHeader(
    isLarge: Boolean,
    count: Int,
) {
    // Each outer padding has two sizes, chosen by isLarge. The bottom padding is the largest, 14
    // or 10 dp, which separates the header from whatever the caller places below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (isLarge) 4.dp else 2.dp,
                top = if (isLarge) 8.dp else 4.dp,
                end = if (isLarge) 4.dp else 2.dp,
                bottom = if (isLarge) 14.dp else 10.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 100 dp corner radius is far more than half the 3 or 4 dp height, so both ends of
            // this short red bar are fully rounded.
            Box(
                modifier = Modifier
                    .width(if (isLarge) 54.dp else 38.dp)
                    .height(if (isLarge) 4.dp else 3.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(NetflixRed)
            )

            Spacer(modifier = Modifier.width(if (isLarge) 12.dp else 8.dp))

            // weight(1f) gives this hairline whatever width the row has left after the accent bar
            // and the spacer. Its gradient fades from translucent red to transparent at the right
            // edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                NetflixRed.copy(alpha = 0.32f),
                                Color.White.copy(alpha = 0.07f),
                                Color.Transparent,
                            )
                        )
                    )
            )
        }

        Spacer(modifier = Modifier.height(if (isLarge) 8.dp else 6.dp))

        // This faint glow strip spans the full width and is 18 or 12 dp tall. Every stop in its
        // gradient is partly transparent, so it only tints the background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isLarge) 18.dp else 12.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            NetflixRed.copy(alpha = 0.14f),
                            PremiumGold.copy(alpha = 0.08f),
                            Color.White.copy(alpha = 0.025f),
                            Color.Transparent,
                        )
                    )
                )
        )

        Spacer(modifier = Modifier.height(if (isLarge) 12.dp else 8.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isLarge) 12.dp else 8.dp),
        ) {
            // This vertical bar is 46 or 34 dp tall and is centred against the two title lines.
            // Its colour runs from gold at the top, through red, to translucent violet.
            Box(
                modifier = Modifier
                    .width(if (isLarge) 5.dp else 4.dp)
                    .height(if (isLarge) 46.dp else 34.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                PremiumGold,
                                NetflixRed,
                                PremiumViolet.copy(alpha = 0.72f),
                            )
                        )
                    )
            )

            Column {
                // The branches are checked in order, so isLarge wins whatever the screen width. If
                // it is false, a width of 600 dp or more gives 28 sp, a width under 390 dp gives
                // 21 sp, and anything else gives 24 sp. For example, a 411 dp phone gets 24 sp and
                // a 360 dp phone gets 21 sp.
                Text(
                    "НОВЫЕ СЕРИИ",
                    color = Color.White,
                    fontSize = if (isLarge) {
                        34.sp
                    } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                        28.sp
                    } else if (LocalConfiguration.current.screenWidthDp < 390) {
                        21.sp
                    } else {
                        24.sp
                    },
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.6.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(modifier = Modifier.height(if (isLarge) 4.dp else 2.dp))

                // The subtitle uses the same width breakpoints with sizes of 14, 13, 10 and 11 sp.
                // The count is interpolated as given, so zero shows as 0. With one line and an
                // ellipsis, a narrow screen can truncate the end of the line, which is where the
                // count sits.
                Text(
                    text = "Свежие эпизоды за последние 7 дней • $count",
                    color = PremiumMuted,
                    fontSize = if (isLarge) {
                        14.sp
                    } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                        13.sp
                    } else if (LocalConfiguration.current.screenWidthDp < 390) {
                        10.sp
                    } else {
                        11.sp
                    },
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
