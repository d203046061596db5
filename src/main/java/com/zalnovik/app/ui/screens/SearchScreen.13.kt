package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed
import com.zalnovik.app.utils.SearchHistoryItem

private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

@Composable
private fun RecentSearchRow(
    item: SearchHistoryItem,
    large: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Focus state is held per row and drives the scale, fill, border and icon tint below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (large) 16.dp else 14.dp)

    // Order matters: clip comes before background so the fill takes the rounded shape, and
    // onFocusChanged sits before focusable so it sees this node's focus changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (large) 58.dp else 52.dp)
            .scale(if (focused && large) 1.012f else 1f)
            .clip(shape)
            .background(if (focused) PremiumFocusSoft else SearchBrandPanel.copy(alpha = 0.90f))
            .border(if (focused) 2.dp else 1.dp, if (focused) PremiumFocus else SearchBrandLine, shape)
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
            .padding(start = if (large) 17.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No description, because the query text beside it already carries the meaning.
        Icon(
            imageVector = Icons.Filled.History,
            contentDescription = null,
            modifier = Modifier.size(if (large) 24.dp else 21.dp),
            tint = if (focused) PremiumFocus else SearchBrandGold
        )

        Spacer(modifier = Modifier.width(if (large) 14.dp else 11.dp))

        Text(
            text = item.query,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = if (large) 16.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // A separate target from the row click, so deleting an entry never also runs its search.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(if (large) 46.dp else 42.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Удалить запрос",
                modifier = Modifier.size(if (large) 21.dp else 19.dp),
                tint = Color.White.copy(alpha = 0.68f)
            )
        }
    }
}

@Composable
private fun RecentSearchClearButton(large: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // A 100.dp corner is larger than half of any height this button gets, so the corners meet into
    // a pill.
    val shape = RoundedCornerShape(100.dp)

    Row(
        modifier = Modifier
            .scale(if (focused && large) 1.050f else 1f)
            .clip(shape)
            .background(if (focused) NetflixRed else Color.White.copy(alpha = 0.065f))
            .border(if (!focused) 1.dp else 2.dp, if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f), shape)
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = if (large) 15.dp else 12.dp, vertical = if (large) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(if (large) 20.dp else 18.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = "Очистить",
            color = Color.White,
            fontSize = if (large) 13.sp else 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
