/*
 * Draws one row of a category list, highlighting the selected category and reporting clicks back
 * to the caller. The row reads its label from items by index and compares it with selectedCategory
 * after trimming both. The row equal to allLabel stands for "no category". Focus is tracked
 * locally and only changes styling, while selection comes from the caller and changes only through
 * onSelectCategory.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CategoryListItem(
    index: Int,
    items: List<String>,
    selectedCategory: String?,
    allLabel: String,
    initialFocusRequester: FocusRequester?,
    onSelectCategory: (String?) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val category = items[index]
    val categoryTrim = category.trim()
    val selected = selectedCategory?.trim()
    // The all row matches allLabel exactly and case-sensitively against the trimmed item, so
    // allLabel itself is not trimmed.
    val isAllCategory = categoryTrim == allLabel
    // The all row counts as selected when the selection is null or only whitespace. Other rows
    // match ignoring case, so a selection of " Sports " marks an item "sports".
    val isSelected = if (isAllCategory) {
        selected.isNullOrEmpty()
    } else {
        selected != null && categoryTrim.equals(selected, ignoreCase = true)
    }
    // Focus is remembered per row and drives the scale, background, border and text styling below.
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.05f else 1.0f,
        label = "scale"
    )
    // In the styling, selection wins over focus for the background and text colour, while focus
    // wins for the border colour and width.
    Box(
        modifier = Modifier
            .then(
                if (isAllCategory && initialFocusRequester != null) {
                    // Only the all row takes the caller's initial focus requester, so that request
                    // can move focus only to this row.
                    Modifier.focusRequester(initialFocusRequester)
                } else {
                    Modifier
                }
            )
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isSelected) SolidColor(TV_ACCENT.copy(alpha = 0.18f)) else if (isFocused) SolidColor(Color.White.copy(alpha = 0.10f)) else SolidColor(Color.Transparent)
            )
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) TV_ACCENT else if (isSelected) TV_ACCENT.copy(alpha = 0.45f) else GlassBorder,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable {
                // Clicking the all row clears the selection with null. Other rows send the trimmed
                // name, the same form the selection test uses.
                if (isAllCategory) {
                    onSelectCategory(null)
                } else {
                    onSelectCategory(categoryTrim)
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = categoryTrim,
                color = if (isSelected) TV_ACCENT else if (isFocused) Color.White else SelectorTextSecondary,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The chevron marks only the selected row, whether or not it has focus.
            if (isSelected) {
                Icon(Icons.Default.ChevronRight, null, tint = Color.White, modifier = Modifier.scale(0.8f))
            }
        }
    }
}
