package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Shared secondary text colour for both blocks: white at 62% opacity, so hint lines sit visually
 * below the white headline.
 */

/**
 * Fixed-height, centred loading block; when compact is true every size here is larger (360dp box,
 * 54dp spinner, 16sp label) than when false.
 */
@Composable
private fun PremiumSearchLoading(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 360.dp else 300.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(if (compact) 54.dp else 42.dp),
                    color = NetflixRed
                )
                // Same 14dp gap and same muted 16/13sp label styling as the hint under the icon in
                // EmptySearchStartBlock, keeping both states aligned.
                Spacer(Modifier.height(14.dp))
                Text("Поиск...", color = SearchBrandMuted, fontSize = if (compact) 16.sp else 13.sp)
            }
        }
}

/**
 * Placeholder shown before any query, 420dp tall when compact and 340dp otherwise; like the
 * loading block, compact uses the larger sizes.
 */
@Composable
private fun EmptySearchStartBlock(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 420.dp else 340.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Positional arguments, each with compact and non-compact values: 96/76dp, 26/22dp,
            // then 62/48sp.
            PremiumAllaLogo(
                if (compact) 96.dp else 76.dp,
                if (compact) 26.dp else 22.dp,
                if (compact) 62.sp else 48.sp
            )
            Spacer(Modifier.height(24.dp))

            // The contentDescription gives screen readers a label for this otherwise decorative
            // icon.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Поиск",
                modifier = Modifier.size(if (compact) 64.dp else 50.dp),
                tint = NetflixRed
            )
            Spacer(Modifier.height(14.dp))
            Text("Введите название фильма", color = Color.White, fontSize = if (compact) 24.sp else 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text("Можно искать голосом через микрофон", color = SearchBrandMuted, fontSize = if (compact) 16.sp else 13.sp)
        }
    }
}
