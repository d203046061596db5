/*
 * Shows a modal filter dialog with three parts: a header with a close button, a scrolling area of
 * option sections, and a row with reset and apply buttons. Each section edits only a local draft
 * of FilterParams. The apply button hands that draft to onApply, while the reset button sends a
 * fresh FilterParams instead. Closing through the header button or by dismissing the dialog calls
 * onDismiss and drops the draft.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Filter choice for a catalogue list: year, country and genre, each with an "all" entry that clears
 * it. Choices are kept in a draft until "Применить" hands them to onApply; "Сбросить" hands over
 * empty filters. Year is offered only when showYearFilter is set; a year sets both bounds, so the
 * list holds that one year.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FiltersDialog(
    onDismiss: () -> Unit,
    onApply: (FilterParams) -> Unit,
    currentFilters: FilterParams,
    showYearFilter: Boolean,
    genres: List<String>,
    countries: List<String>,
    years: List<Int> = emptyList()
) {
    // Keyed on currentFilters, so the draft survives recomposition while the user picks but
    // restarts from the caller's value whenever a different currentFilters is passed in, losing
    // choices not yet applied.
    var draft by remember(currentFilters) { mutableStateOf(currentFilters) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0B0B0E))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            // The title takes all spare width through weight, which pushes the close button to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Фильтры",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                IconButton(onClick = onDismiss, content = ComposableSingletons_FiltersDialogKt.closeIcon)
            }
            // The sections are capped at 60% of the screen height and scroll inside it, so the
            // buttons below stay on screen; an 800 dp tall screen gives at most 480 dp.
            Column(
                modifier = Modifier
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.60f).dp)
                    .verticalScroll(rememberScrollState())
            ) {
                if (showYearFilter) {
                    // The year row marks only yearFrom. Picking "2019" stores 2019 as both
                    // yearFrom and yearTo, and the all entry clears both to null.
                    FilterSection("Год", "Все годы", years.map { it.toString() }, draft.yearFrom?.toString()) { value ->
                        draft = draft.copy(yearFrom = value?.toInt(), yearTo = value?.toInt())
                    }
                }
                FilterSection("Страна", "Все страны", countries, draft.country) { value ->
                    draft = draft.copy(country = value)
                }
                FilterSection("Жанр", "Все жанры", genres, draft.genre) { value ->
                    draft = draft.copy(genre = value)
                }
            }
            // Both buttons take weight 1f, so they split the row's width evenly with a 10 dp gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Reset bypasses the draft and does not call onDismiss itself; whether the dialog
                // closes is left to what onApply does.
                Button(
                    onClick = { onApply(FilterParams()) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1F1F1F), contentColor = Color.White),
                    content = ComposableSingletons_FiltersDialogKt.resetLabel
                )
                Button(
                    onClick = { onApply(draft) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = NetflixRed, contentColor = Color.White),
                    content = ComposableSingletons_FiltersDialogKt.applyLabel
                )
            }
        }
    }
}

/**
 * A title and a wrapping row of options; the first option is allLabel and stands for null. The
 * selected value is kept in the row even when the loaded values no longer hold it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterSection(
    title: String,
    allLabel: String,
    values: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit
) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        color = Color.White.copy(alpha = 0.62f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The all entry is marked when selected is null. Appending selected and removing
        // duplicates works like this for values [A, B]: selected C shows all, A, B, C, and
        // selected A shows all, A, B with no second A.
        FilterOption(allLabel, selected == null) { onSelect(null) }
        (values + listOfNotNull(selected)).distinct().forEach { value ->
            FilterOption(value, value == selected) { onSelect(value) }
        }
    }
}

/**
 * One chip of a section. A selected chip is filled and bordered in NetflixRed and set in bold; the
 * others get a dark fill and a faint white border, all kept to one line.
 */
@Composable
private fun FilterOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padded area is part of the tap target.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) NetflixRed else Color(0xFF16161A))
            .border(1.dp, if (selected) NetflixRed else Color.White.copy(alpha = 0.12f), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1
    )
}
