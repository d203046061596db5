/*
 * Draws one round, clickable rating chip for a lazy list slot, taking its value from items at the
 * given index. Selection comes from the user's saved rating in ratingInfo, and focus is tracked
 * per chip; together they pick the fill, border and text colours. A click passes the chip's value
 * to onRate, and clicks are disabled while loading is true.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.utils.RatingsManager

private val PremiumGold = Color(0xFFD6A84F)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

class RatingChipContent(
    private val items: List<Int>,
    private val ratingInfo: RatingsManager.RatingInfo?,
    private val isTv: Boolean,
    private val firstRatingFocusRequester: FocusRequester,
    private val loading: Boolean,
    private val onRate: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, or the list access throws.
        val item = items[index]
        // Remembered per chip so focus survives recomposition. It is updated by onFocusChanged
        // below.
        var isFocused by remember { mutableStateOf(false) }
        // With a null ratingInfo the safe call yields null, so no chip counts as selected.
        val isSelected = ratingInfo?.userRating == item

        // Selection takes priority over focus for the fill, but focus takes priority for the
        // border colour. For example, a focused, selected chip has a gold fill with a bright 2 dp
        // focus ring, while an idle, unselected chip gets a faint 1 dp white ring.
        Box(
            modifier = Modifier
                .size(if (isTv) 54.dp else 46.dp)
                // The first rating value takes the initial focus
                .then(if (item == 1) Modifier.focusRequester(firstRatingFocusRequester) else Modifier)
                .clip(CircleShape)
                .background(
                    if (isSelected) PremiumGold
                    else if (isFocused) PremiumFocusSoft
                    else Color.White.copy(alpha = 0.1f)
                )
                .border(
                    width = if (!isFocused && !isSelected) 1.dp else 2.dp,
                    color = if (isFocused) PremiumFocus
                    else if (isSelected) PremiumGold
                    else Color.White.copy(alpha = 0.14f),
                    shape = CircleShape
                )
                .onFocusChanged { isFocused = it.isFocused }
                .clickable(enabled = !loading) { onRate(item) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.toString(),
                color = if (isSelected) Color.Black else Color.White,
                fontSize = if (isTv) 17.sp else 15.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
