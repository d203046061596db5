package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumEpgNow
import kotlin.ranges.coerceIn


/**
 * One channel line in the mobile IPTV list, drawn in either the catalog design or the
 * plain design, with its logo, now-playing text and progress.
 */
@Composable
fun MobileChannelRow(
    channel: PremiumChannel,
    now: PremiumEpgNow?,
    isLoading: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onActionClick: () -> Unit,
    isClickable: Boolean = false,
) {
    // Every colour choice below branches on this CompositionLocal, so the same call site can draw
    // either design depending on the surrounding provider.
    val iptvDesign = LocalIptvCatalogDesign.current
    val rowGold = if (iptvDesign) IptvGold else MobileGold
    val rowMuted = if (iptvDesign) IptvMuted else Color(0xFFBCC3D0)

    if (iptvDesign) {
        // The modifier order matters. The shadow goes on before the clip so it is not cut off, and
        // the background and border are applied after clipping so they follow the 18dp corners.
        // The padding comes after `clickable`, so the padded area still takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(4.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (isSelected) rowGold.copy(alpha = 0.10f) else IptvPanel,
                )
                .border(
                    width = 1.dp,
                    color = if (isSelected) rowGold.copy(alpha = 0.48f) else Color.White.copy(alpha = 0.07f),
                    shape = RoundedCornerShape(18.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 52dp tile holds a 46dp logo, which leaves a 3dp tinted margin on each side. Fit
            // scaling keeps logos of any aspect ratio whole.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = channel.name,
                    modifier = Modifier.size(46.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                Text(
                    text = channel.name,
                    color = if (isSelected) rowGold else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // If there is no EPG entry, the text depends on `isLoading`: a loading message
                // while the data is pending, and an unavailable message once loading has ended
                // without a result.
                Text(
                    text = now?.name
                        ?: if (isLoading) "Программа загружается…" else "Программа недоступна",
                    color = rowMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                    ) {
                        // No bar is drawn without an EPG entry, but the weighted Box stays in
                        // place so the action button does not move sideways.
                        if (now != null) {
                            // The progress lambda is remembered per `now` value, so a new EPG
                            // entry rebuilds it while recompositions with the same entry reuse it.
                            // The percentage is scaled to the 0..1 range the indicator expects and
                            // clamped. For example, 45 gives 0.45, 130 gives 1.0 and -5 gives 0.0.
                            val progress = remember(now) {
                                { (now.progress / 100f).coerceIn(0f, 1f) }
                            }
                            LinearProgressIndicator(
                                progress = progress,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(50)),
                                color = rowGold,
                                trackColor = Color.White.copy(alpha = 0.07f),
                            )
                        }
                    }
                    // Compact action button without the default minimum touch size.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                        TextButton(
                            onClick = onActionClick,
                            modifier = Modifier.heightIn(min = 28.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = rowGold.copy(alpha = 0.08f),
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) {
                            Text(
                                text = "Программа",
                                color = rowGold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The chevron only calls the action when `isClickable` is true; otherwise it
                    // is decoration, and a tap on it reaches the row's own click handler.
                    Text(
                        text = "›",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .then(
                                if (isClickable) Modifier.clickable(onClick = onActionClick) else Modifier,
                            ),
                        color = rowMuted,
                    )
                }
            }
        }
        // The catalog design is complete at this point, so returning here keeps the plain layout
        // below and its trailing divider from also being drawn for the same channel.
        return
    }

    // At this point only the plain design reaches the code, so this resolves to the bare Modifier.
    val optionalCardModifier = if (iptvDesign) {
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .border(
                1.dp,
                if (isSelected) rowGold.copy(alpha = 0.48f) else Color.White.copy(alpha = 0.07f),
                RoundedCornerShape(16.dp),
            )
    } else {
        Modifier
    }
    // A selected row gets a stronger gold tint here (alpha 0.18) than in the catalog design (alpha
    // 0.10), because this row has no gold border to mark the selection.
    val rowBackground = if (isSelected) {
        rowGold.copy(alpha = 0.18f)
    } else if (iptvDesign) {
        IptvPanel
    } else {
        Color(0xFF11151E)
    }
    // In the plain design the row height is fixed at 84dp, so the one-line texts and the progress
    // bar must fit inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (iptvDesign) Modifier.heightIn(min = 84.dp) else Modifier.height(84.dp))
            .then(optionalCardModifier)
            .background(rowBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = channel.name,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = channel.name,
                color = if (isSelected) rowGold else Color.White,
                maxLines = 1,
            )
            Text(
                text = now?.name
                    ?: if (isLoading) "Программа загружается…" else "Программа недоступна",
                color = rowMuted,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            if (now != null) {
                // Same keyed lambda as in the catalog design: the percentage is divided by 100 and
                // clamped to 0..1, so 72 draws a bar that is 0.72 full.
                val progress = remember(now) {
                    { (now.progress / 100f).coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = rowGold,
                )
            }
        }
        // This button keeps the default minimum touch size, unlike the compact catalog button.
        TextButton(
            onClick = onActionClick,
            contentPadding = PaddingValues(4.dp),
        ) {
            Text(
                text = "Программа",
                color = rowGold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = "›",
            modifier = Modifier
                .padding(start = 4.dp)
                .then(
                    if (isClickable) {
                        Modifier.clickable(onClick = onActionClick)
                    } else {
                        Modifier
                    },
                ),
            color = Color.White,
        )
    }

    // Plain rows are separated by a divider line, while catalog rows are separate rounded cards.
    if (!iptvDesign) {
        HorizontalDivider(color = Color(0xFF242936))
    }
}
