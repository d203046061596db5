/*
 * Draws a row of year, country and genre filter buttons plus a clear button, and a dialog that
 * lists the options for whichever filter button is open. The open filter is held in openIndex as
 * 0, 1 or 2. Picking an option builds a new FilterParams with copy, passes it to onChange, and
 * then calls closeDropdown. closeDropdown records the index so that, on TV, a LaunchedEffect can
 * move focus back to that button. Each button picks the largest font size at which its label fits.
 * Country options are ordered by sortCatalogCountries, which puts known countries first in a fixed
 * order and sorts the rest with Russian collation.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.ui.theme.NetflixRed
import java.text.Collator
import java.util.Locale

@Composable
fun CatalogFiltersBar(
    filters: FilterParams,
    years: List<Int>,
    countries: List<String>,
    genres: List<String>,
    loading: Boolean,
    subtitle: String?,
    isTv: Boolean,
    onChange: (FilterParams) -> Unit,
    onClear: () -> Unit
) {
    // Index of the filter whose dialog is shown: 0 is year, 1 is country, 2 is genre, and null
    // means no dialog.
    val openIndex = remember { mutableStateOf<Int?>(null) }
    // Set when a dialog closes to the index that was open; the effect below consumes it and resets
    // it to null.
    val restoreFocusIndex = remember { mutableStateOf<Int?>(null) }
    // One requester per filter button, indexed the same way as openIndex; the clear button has
    // none.
    val buttonFocusRequesters = remember { List(3) { FocusRequester() } }
    // After the dialog closes, return focus to the filter button that opened it (TV only).
    LaunchedEffect(restoreFocusIndex.value) {
        // Resetting the value to null reruns this effect, and that run returns here without doing
        // anything.
        val index = restoreFocusIndex.value ?: return@LaunchedEffect
        if (isTv) {
            // Waits one frame before requesting focus, so the request comes after the dialog has
            // closed.
            withFrameNanos { }
            buttonFocusRequesters[index].requestFocus()
        }
        // Clearing the value means closing the same filter again still changes the effect key, so
        // the effect fires again.
        restoreFocusIndex.value = null
    }
    // The open index must be copied before it is cleared, otherwise restoreFocusIndex would always
    // receive null.
    val closeDropdown: () -> Unit = {
        restoreFocusIndex.value = openIndex.value
        openIndex.value = null
    }
    // Appends a marker character to the label, and connects the button to its focus requester by
    // index so focus can come back to it.
    val buttonStyle: @Composable RowScope.(String, Boolean, Float, Int) -> Unit = { label, selected, weight, index ->
        CatalogFilterButton(
            label = "$label \u25be",
            selected = selected,
            isTv = isTv,
            modifier = Modifier
                .weight(weight)
                .focusRequester(buttonFocusRequesters[index]),
            onClick = { openIndex.value = index }
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isTv) 22.dp else 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isTv) 8.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button weights add up to 1.0 (0.20 + 0.28 + 0.22 + 0.30). The year button shows
            // only yearFrom, although a pick sets both bounds.
            buttonStyle(filters.yearFrom?.toString() ?: "Год", filters.yearFrom != null, 0.20f, 0)
            buttonStyle(filters.country ?: "Страна", filters.country != null, 0.28f, 1)
            buttonStyle(filters.genre ?: "Жанр", filters.genre != null, 0.22f, 2)
            // Calls onClear directly and opens no dialog, so it never sets openIndex.
            CatalogFilterButton(
                label = "Очистить",
                selected = false,
                isTv = isTv,
                modifier = Modifier.weight(0.30f),
                onClick = onClear
            )
        }
    }

    // The dialog is composed only while a filter is open.
    openIndex.value?.let { activeIndex ->
        val selected = when (activeIndex) {
            // The year is turned into a string so it can be compared with the option labels.
            0 -> filters.yearFrom?.toString()
            1 -> filters.country
            else -> filters.genre
        }
        // The "all" entry always sits at index 0 of items and stands for no filter.
        val allLabel = listOf("Все годы", "Все страны", "Все жанры")[activeIndex]
        val sourceValues = when (activeIndex) {
            0 -> years.map { it.toString() }
            1 -> countries
            else -> genres
        }
        // The current selection is put first so it stays selectable even if the source list lacks
        // it, and distinct drops the copy. Example: selected "2019" with years [2020, 2019] gives
        // ["2019","2020","2019"], then ["2019","2020"], then sorted ["2020","2019"].
        val values = listOfNotNull(selected)
            .plus(sourceValues)
            .distinct()
            .let {
                when (activeIndex) {
                    // Values that are not numbers give null, and the descending sort puts them
                    // last.
                    0 -> it.sortedByDescending { value -> value.toIntOrNull() }
                    1 -> sortCatalogCountries(it)
                    else -> it.sorted()
                }
            }
        val items = listOf(allLabel) + values
        // If there is no selection, or it matches nothing, indexOfFirst returns -1, which becomes
        // 0, the "all" row.
        val selectedIndex = items.indexOfFirst { it == selected }.coerceAtLeast(0)
        // Scrolls the list so the current choice is visible when the dialog opens.
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
        // A fresh requester is made each time a different filter opens.
        val optionFocusRequester = remember(activeIndex) { FocusRequester() }
        // Back or outside dismissal also goes through closeDropdown, so focus is restored in that
        // case too.
        Dialog(onDismissRequest = closeDropdown) {
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF140608))
                    .border(1.dp, Color(0xFF582029), RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = listOf("Год", "Страна", "Жанр")[activeIndex],
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = if (isTv) 20.sp else 18.sp
                    )
                    if (loading) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = NetflixRed,
                        strokeWidth = 2.dp
                    )
                }
                if (subtitle != null) Text(subtitle, color = Color.LightGray, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    modifier = Modifier.heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.60f).dp),
                    state = listState
                ) {
                    // Values are used as item keys, so the list depends on the values being
                    // distinct.
                    itemsIndexed(items, key = { _, value -> value }) { index, value ->
                        val isSelected = value == selected || (index == 0 && selected == null)
                        CatalogFilterButton(
                            label = value,
                            selected = isSelected,
                            isTv = isTv,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (index == selectedIndex) Modifier.focusRequester(optionFocusRequester) else Modifier),
                            onClick = remember(value, index, onChange, activeIndex, filters) {
                                {
                                    // Choosing the "all" row passes null, which clears that
                                    // filter.
                                    val selectedValue = if (index == 0) null else value
                                    onChange(
                                        when (activeIndex) {
                                            // Sets both bounds to the same year, so the filter
                                            // matches a single year. Each value in the year list
                                            // other than "all" is the string of an Int.
                                            0 -> filters.copy(yearFrom = selectedValue?.toInt(), yearTo = selectedValue?.toInt())
                                            1 -> filters.copy(country = selectedValue)
                                            else -> filters.copy(genre = selectedValue)
                                        }
                                    )
                                    // The change is reported before the dialog closes and focus
                                    // restore is queued.
                                    closeDropdown()
                                }
                            }
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                }
            }
            // On TV, waits one frame so the option row is laid out, then focuses the current
            // choice.
            LaunchedEffect(activeIndex) {
                if (isTv) {
                    withFrameNanos { }
                    optionFocusRequester.requestFocus()
                }
            }
        }
    }
}

/**
 * A rounded, clickable box whose colours depend on focus first, then selection. The label shrinks
 * to fit the button width.
 */
@Composable
private fun CatalogFilterButton(
    label: String,
    selected: Boolean,
    isTv: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Tracks focus locally so the background and border colours can react to it.
    val isFocused = remember { mutableStateOf(false) }
    // Padding comes after clickable, so the whole padded box responds to clicks. maxWidth below is
    // the width inside the padding.
    BoxWithConstraints(
        modifier = modifier
            .height(if (isTv) 44.dp else 40.dp)
            .onFocusChanged { isFocused.value = it.isFocused }
            .clip(RoundedCornerShape(9.dp))
            .background(if (isFocused.value) NetflixRed else if (selected) Color(0xFF390810) else Color(0xFF16080B))
            .border(if (isFocused.value) 2.dp else 1.dp, if (isFocused.value || selected) NetflixRed else Color(0xFF582029), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = if (isTv) 16.dp else 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        val textMeasurer = rememberTextMeasurer()
        // The available width in pixels that the measured label widths are compared against.
        val maxWidthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        val startFontSize = if (isTv) 16 else 13
        // Largest font size at which the label fits on one line, down to 9sp.
        val fontSize = (startFontSize downTo 9).firstOrNull {
            // Measures with only the font size set on a single unwrapped line. For example, on TV
            // it tries 16, 15 and so on down to 9.
            textMeasurer.measure(
                label,
                style = TextStyle(fontSize = it.sp),
                softWrap = false,
                maxLines = 1
            ).size.width <= maxWidthPx
        } ?: 9
        // A label that is still too wide at 9sp is cut off with an ellipsis.
        Text(
            label,
            color = Color.White,
            fontSize = fontSize.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Builds the lookup key by trimming, lowercasing, turning ё into е and removing anything that is
 * not a letter or digit. For example, "Корея (Южная)" becomes "кореяюжная".
 */
private fun sortCatalogCountriesKey(value: String) = value
    .trim()
    .lowercase(Locale.ROOT)
    .replace('ё', 'е')
    .replace(Regex("[^\\p{L}\\p{N}]"), "")

fun sortCatalogCountries(countries: List<String>): List<String> {
    // The order of the groups sets the sort priority, and each group lists spellings of one
    // country.
    val canonicalGroups = listOf(
        listOf("сша", "usa", "us", "united states", "united states of america", "соединенные штаты", "соединенные штаты америки"),
        listOf("великобритания", "uk", "gb", "united kingdom", "great britain", "британия"),
        listOf("южная корея", "корея южная", "корея (южная)", "республика корея", "south korea", "korea", "korea republic of", "republic of korea", "kr"),
        listOf("япония", "japan", "jp"),
        listOf("китай", "china", "кнр", "cn"),
        listOf("индия", "india", "in"),
        listOf("франция", "france", "fr"),
        listOf("германия", "germany", "фрг", "de"),
        listOf("турция", "turkey", "türkiye", "tr"),
        listOf("испания", "spain", "es"),
        listOf("италия", "italy", "it"),
        listOf("канада", "canada", "ca"),
        listOf("австралия", "australia", "au"),
        listOf("таиланд", "тайланд", "thailand", "th"),
        listOf("россия", "российская федерация", "рф", "russia", "russian federation", "ru")
    )
    // Maps each normalised alias to its group's index. Aliases that normalise to the same key
    // within a group map to the same index.
    val rank = buildMap {
        canonicalGroups.forEachIndexed { index, group ->
            group.forEach { put(sortCatalogCountriesKey(it), index) }
        }
    }
    // Ranked countries come first in group order, and names in the same group or unranked
    // (Int.MAX_VALUE) are ordered by the Russian collator. For example,
    // ["Франция","Бразилия","США","Япония"] sorts to США, Япония, Франция, Бразилия.
    val collator = Collator.getInstance(Locale("ru", "RU"))
    return countries.sortedWith(
        compareBy<String> { rank[sortCatalogCountriesKey(it)] ?: Int.MAX_VALUE }
            .thenComparator { a, b -> collator.compare(a, b) }
    )
}
