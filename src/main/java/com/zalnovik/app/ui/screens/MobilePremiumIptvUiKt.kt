/*
 * Builds a row of group filter chips inside a lazy list, driven by two Compose states: a Boolean
 * browsing flag and a nullable group query. Each chip's click handler writes both states together,
 * and recomposition then decides again which chip is selected. The optional leading chip turns
 * browsing on, while the other chips turn it off and store their group as the query. A separate
 * helper starts the favorites task on a coroutine scope the caller supplies.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch

fun browserFlag(state: MutableState<Boolean>): Boolean = state.value
fun setBrowserFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun browserQuery(state: MutableState<String?>): String? = state.value
private fun selectedGroup(state: MutableState<String>): String = state.value
fun secondaryFlag(state: MutableState<Boolean>): Boolean = state.value
fun setSecondaryFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun LazyListScope.chipRow(showAllOption: Boolean, mainItems: List<String>, rounded: Boolean, selectedColor: Color, browsing: MutableState<Boolean>, group: MutableState<String?>) {
    // The click lambda is remembered so the chip keeps one instance across recompositions, and
    // this chip is shown selected exactly while the browsing flag is true.
    if (showAllOption) item { chipItem(rounded, selectedColor, "Tümü", browserFlag(browsing), onClick = remember { {
        setBrowserFlag(browsing, true)
        setBrowserQuery(group, null)
    } }) }
    // The leading null entry stands for "all groups"
    items(listOf<String?>(null) + mainItems) { item ->
        val name = item
        // A named chip is selected only when browsing is off and the query matches its name
        // ignoring case, so the query "news" selects the chip "News". For the null entry the let
        // yields null, which never equals true, so that chip never shows as selected.
        val selected = name?.let {  browserFlag(browsing).not() } == true && browserQuery(group).equals(name, ignoreCase = true)
        FilterChip(selected = selected, onClick = {
            setBrowserFlag(browsing, false)
            setBrowserQuery(group, name)
        }, label = { Text(name ?: "Tümü", maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold) },
            shape = if (rounded) RoundedCornerShape(50) else FilterChipDefaults.shape,
            colors = FilterChipDefaults.filterChipColors(containerColor = Color.Transparent, selectedContainerColor = selectedColor, labelColor = Color.White, selectedLabelColor = Color.Black))
    }
}

@Composable
private fun chipItem(rounded: Boolean, selectedColor: Color, label: String, selected: Boolean, onClick: () -> Unit) {
FilterChip(selected = selected, onClick = onClick, label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold) },
    shape = if (rounded) RoundedCornerShape(50) else FilterChipDefaults.shape,
    colors = FilterChipDefaults.filterChipColors(labelColor = Color.White, selectedContainerColor = selectedColor, selectedLabelColor = Color.Black))
}

/**
 * Returns at once without waiting, and the task is cancelled along with the given scope.
 */
private fun launchFavoriteTask(scope: kotlinx.coroutines.CoroutineScope, state: MobilePremiumFavoritesState) { scope.launch { channelBrowserFavoriteTask(state) } }
