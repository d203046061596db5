package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PremiumGold = Color(0xFFE6BC62)

@Composable
fun ProfilePremiumCompactContent(
    state: ProfilePremiumState,
    compact: Boolean,
    onOpenDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var hasFocus by remember { mutableStateOf(false) }
    // Compact mode is the larger layout: every size in this card grows when compact is true, for
    // example 100.dp tall versus 88.dp.
    val cornerRadius = if (compact) 20.dp else 16.dp
    val shape = RoundedCornerShape(cornerRadius)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 100.dp else 88.dp)
            .clip(shape)
            // Lighter surface while the card holds focus.
            .background(if (hasFocus) Color(0xFF343027) else Color(0xFF242428))
            .premiumEdge(cornerRadius, hasFocus)
            .onFocusChanged { hasFocus = it.hasFocus }
            .clickable(onClick = onOpenDetails)
            .padding(horizontal = if (compact) 18.dp else 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PremiumCrownBox(compact)
        Spacer(modifier = Modifier.width(if (compact) 16.dp else 12.dp))
        // The weight lets the text column take the remaining width, so the spinner and chevron
        // stay pinned at the right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is capped at one line so it cannot push the status and summary out of the
            // fixed row height.
            Text(
                text = "Мой IPTV Premium",
                color = Color.White,
                fontSize = if (compact) 19.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = profilePremiumStatusText(state),
                color = profilePremiumStatusColor(state),
                fontSize = if (compact) 15.sp else 13.sp,
            )
            Text(
                text = profilePremiumSummary(state),
                color = Color.White.copy(0.6f),
                fontSize = if (compact) 14.sp else 12.sp,
            )
        }
        // The spinner shows for a background refresh as well as the initial load, so a card that
        // already has data still signals that it is updating.
        if (state.refreshing || state.status == ProfilePremiumStatus.LOADING) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = PremiumGold,
                strokeWidth = 2.dp,
            )
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = "Открыть сведения",
            tint = PremiumGold,
        )
    }
}
