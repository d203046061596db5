/*
 * Renders one category filter chip for each lazy-list index and reads and writes two shared
 * states: the chosen category name and a favorites flag.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class CategoryChipItem(
    private val items: List<String>,
    private val branded: Boolean,
    private val accent: Color,
    private val favoriteCategoryDelegate: MutableState<Boolean>,
    private val categoryDelegate: MutableState<String?>
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
// A chip counts as selected only while the favorites flag is false and the stored category equals
// this entry, so no category chip lights up while favorites is on. Tapping a chip stores its name
// and clears the flag. Branded chips have fully rounded corners and a 1dp border, which is the
// accent at 0.48 alpha when selected and white at 0.10 otherwise.
val cat = items[index]; val sel = !favoriteCategoryDelegate.value && categoryDelegate.value==cat; FilterChip(sel, {categoryDelegate.value=cat; favoriteCategoryDelegate.value=false}, { Text(cat, maxLines=1) }, shape = if (branded) RoundedCornerShape(50) else FilterChipDefaults.shape, colors = if (branded) FilterChipDefaults.filterChipColors(containerColor=IptvPanel, labelColor=Color.White, selectedContainerColor=accent, selectedLabelColor=Color.Black) else FilterChipDefaults.filterChipColors(labelColor=Color.White, selectedContainerColor=MobileGold, selectedLabelColor=Color.Black), border = if (branded) BorderStroke(1.dp, (if (!favoriteCategoryDelegate.value && categoryDelegate.value==cat) accent else Color.White).copy(if (!favoriteCategoryDelegate.value && categoryDelegate.value==cat) .48f else .10f)) else FilterChipDefaults.filterChipBorder(enabled=true, selected=sel))
    }
}
