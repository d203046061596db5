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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

// Decorative search-screen pieces: a divider with a red bar and a gradient line,
// and a soft glow strip.

@Composable
fun SearchSectionDivider(compact: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 4.dp else 2.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With compact the bar is longer and thicker, 54 by 4dp against 38 by 3dp, matching the
        // larger compact title sizes.
        Box(
            modifier = Modifier
                .width(if (compact) 54.dp else 38.dp)
                .height(if (compact) 4.dp else 3.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(NetflixRed),
        )
        Spacer(modifier = Modifier.width(if (compact) 12.dp else 8.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            NetflixRed.copy(alpha = 0.32f),
                            Color.White.copy(alpha = 0.07f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}

/**
 * Private helper used only as the top layer of the section title.
 */
@Composable
private fun SearchSectionGlow(compact: Boolean) {
    // The gradient fades from faint red through gold and white to transparent, so the strip's
    // right end disappears into the background.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 18.dp else 12.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.14f),
                        SearchBrandGold.copy(alpha = 0.08f),
                        Color.White.copy(alpha = 0.025f),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

/**
 * Draws a glow strip, a title row with accent bars and optional badge, then a closing divider;
 * compact selects the larger sizes throughout, not the smaller ones.
 */
@Composable
fun BrowseSectionTitle(
    icon: ImageVector,
    title: String,
    subtitle: String,
    compact: Boolean,
    badge: String? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SearchSectionGlow(compact = compact)
        Spacer(modifier = Modifier.height(if (compact) 10.dp else 7.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 10.dp),
        ) {
            // The top padding drops the accent bars below the row's top edge, since the row aligns
            // to the top rather than centering on the two-line text block.
            Box(
                modifier = Modifier.padding(top = if (compact) 8.dp else 6.dp),
            ) {
                Column {
                    Box(
                        modifier = Modifier
                            .width(if (compact) 46.dp else 34.dp)
                            .height(if (compact) 5.dp else 4.dp)
                            .clip(RoundedCornerShape(100.dp))
                            .background(NetflixRed),
                    )

                    Spacer(modifier = Modifier.height(if (compact) 6.dp else 5.dp))

                    // The gold bar keeps a 2dp height in both modes; only its width changes, 28dp
                    // compact against 22dp otherwise.
                    Box(
                        modifier = Modifier
                            .width(if (compact) 28.dp else 22.dp)
                            .height(if (compact) 2.dp else 2.dp)
                            .clip(RoundedCornerShape(100.dp))
                            .background(SearchBrandGold.copy(alpha = 0.92f)),
                    )
                }
            }

            // Weight keeps the text column to the width left beside the accent bars, which is what
            // lets the title ellipsize on one line instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = if (compact) 24.sp else 22.sp,
                        lineHeight = if (compact) 29.sp else 27.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = if (compact) (-0.5).sp else (-0.25).sp,
                    ),
                )
                // The subtitle may wrap to two lines before ellipsizing, unlike the title, so the
                // block's height varies between one and two subtitle lines.
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = if (compact) 13.5.sp else 12.5.sp,
                        lineHeight = if (compact) 18.sp else 17.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )

                // A null, empty or whitespace-only badge draws nothing at all, not even the 4dp
                // spacer, so callers can pass any blank string to hide the pill without leaving a
                // gap.
                if (!badge.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = 0.075f),
                                        Color.White.copy(alpha = 0.030f),
                                        NetflixRed.copy(alpha = 0.055f),
                                    ),
                                ),
                            )
                            .padding(
                                horizontal = if (compact) 9.dp else 8.dp,
                                vertical = if (compact) 5.dp else 4.dp,
                            ),
                    ) {
                        Text(
                            text = badge,
                            color = Color.White.copy(alpha = 0.78f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = if (compact) 10.5.sp else 9.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.15.sp,
                            ),
                        )
                    }
                }
            }
        }
        // The gap before the divider is 12dp compact or 9dp otherwise, closing the block with the
        // same divider used elsewhere on the screen.
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 9.dp))
        SearchSectionDivider(compact = compact)
    }
}
