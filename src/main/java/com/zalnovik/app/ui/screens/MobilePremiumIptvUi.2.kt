package com.zalnovik.app.ui.screens

import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalnovik.app.MyApplication
import com.zalnovik.app.data.premium.CurrentEpgSnapshot
import com.zalnovik.app.data.premium.CurrentEpgState
import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.now
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch


@Composable
fun MobileChannelBrowser(
    channels: List<PremiumChannel>, currentAlias: String?, onBack: () -> Unit, onPlay: (PremiumChannel) -> Unit, onGuide: (PremiumChannel) -> Unit, perfStart: Long = SystemClock.elapsedRealtime(),
    nativeNowPlaying: Boolean = false, showFavorites: Boolean = false
) {
    // Favorites state exists only when showFavorites is set; every later use treats null as
    // "feature off".
    val favoritesState = if (showFavorites) rememberMobilePremiumFavorites() else null
    val scope = rememberCoroutineScope()
    var favoritesOnly by remember { mutableStateOf(false) }
    val catalogDesign = LocalIptvCatalogDesign.current
    val accent = if (catalogDesign) IptvGold else MobileGold
    val epgStore = MyApplication.instance.mobilePremiumEpgStore
    val snapshots by epgStore.snapshots.collectAsState()

    // Debug trace of every EPG snapshot the UI observes, with the alias sanitized for logging.
    LaunchedEffect(snapshots) {
        for ((alias, snapshot) in snapshots) {
            // Every character outside letters, digits, underscore, dot and dash becomes an
            // underscore, capped at 100 characters, so an alias cannot break or flood the log
            // line.
            val safeAlias = alias.replace(Regex("[^a-zA-Z0-9_.-]"), "_").take(100)
            Log.d("MobilePremiumEpg", "ui-observe alias=" + safeAlias + " state=" + snapshot.state + " store=" + System.identityHashCode(epgStore))
        }
    }

    var selectedCategory by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // Categories keep the order in which they first appear in the channel list.
    val categories = remember(channels) { channels.map { it.category }.distinct() }

    LaunchedEffect(channels) {
        Log.d("MobilePremiumPerf", "categories-ready elapsedMs=" + (SystemClock.elapsedRealtime() - perfStart))
    }

    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(if (catalogDesign) IptvBlack else Color(0xFF090B12)).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = if (catalogDesign) 16.dp else 12.dp, vertical = if (catalogDesign) 8.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Все каналы", color = Color.White, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), fontWeight = if (catalogDesign) FontWeight.Bold else null)
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Вернуться", tint = accent) }
        }
        OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = if (catalogDesign) 16.dp else 12.dp), textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White), placeholder = { Text("Поиск каналов") }, leadingIcon = if (catalogDesign) ({ Icon(Icons.Default.Search, contentDescription = null) }) else null, shape = if (catalogDesign) RoundedCornerShape(18.dp) else OutlinedTextFieldDefaults.shape, colors = if (catalogDesign) OutlinedTextFieldDefaults.colors(focusedTextColor=Color.White, unfocusedTextColor=Color.White, focusedContainerColor=IptvPanel, unfocusedContainerColor=IptvPanel, focusedBorderColor=accent, unfocusedBorderColor=Color.White.copy(alpha=.07f), cursorColor=accent) else OutlinedTextFieldDefaults.colors())
        LazyRow(contentPadding = PaddingValues(horizontal = if (catalogDesign) 16.dp else 12.dp, vertical = if (catalogDesign) 10.dp else 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (showFavorites) {
                // Both favorites chips toggle the same flag, so tapping the chip that is already
                // selected switches to the other view.
                item { FilterChip(!favoritesOnly, { favoritesOnly = !favoritesOnly }, label={Text("Все")}, colors=motionFilterChipColors(selected = !favoritesOnly, design = catalogDesign)) }
                item { FilterChip(favoritesOnly, { favoritesOnly = !favoritesOnly }, label={Text("Избранное")}, colors=motionFilterChipColors(selected = favoritesOnly, design = catalogDesign)) }
            }
            item { FilterChip(selectedCategory == null, { selectedCategory = null }, label = { Text("Все") }, colors = motionFilterChipColors(selected = selectedCategory == null, design = catalogDesign)) }
            // Tapping the selected category again clears it, which works the same as choosing
            // "Все".
            items(categories) { category -> FilterChip(selectedCategory == category, { selectedCategory = if (selectedCategory == category) null else category }, label = { Text(category) }, colors = motionFilterChipColors(selected = selectedCategory == category, design = catalogDesign)) }
        }

        // Keyed on the favorites list as well, so adding or removing a favorite refilters while
        // the favorites view is shown. An empty query matches every name, because contains("") is
        // true.
        val visible = remember(channels, selectedCategory, query, favoritesOnly, favoritesState?.favorites) {
            // With no favorites loaded yet, an empty list is passed, so the favorites view shows
            // nothing instead of the full catalog.
            val viewChannels = if (favoritesOnly) mobileFavoriteChannels(channels, favoritesState?.favorites ?: emptyList()) else channels
            viewChannels.filter { (selectedCategory == null || it.category == selectedCategory) && it.name.contains(query, ignoreCase = true) }
        }
        val listState = rememberLazyListState()

        // Any filter change jumps back to the top; otherwise the old scroll offset could point
        // past the end of a shorter filtered list.
        LaunchedEffect(selectedCategory, query, favoritesOnly) {
            listState.scrollToItem(0)
        }
        // Prefetch EPG for the first channels, then for whatever rows become visible while scrolling.
        LaunchedEffect(listState, visible) {
            // Runs again whenever the filtered list changes, so a new category or query prefetches
            // its own first ten channels before any scrolling happens.
            epgStore.prefetch(visible.take(10).map { it.alias })
            // combine with a one-shot flow only forwards the visible aliases; when the list has no
            // laid-out rows yet (empty first frame), the first ten filtered aliases are prefetched
            // instead so the top of the list still gets EPG data.
            combine(
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.distinct() },
                flow { emit(Unit) }
            ) { aliases, _ -> aliases }.collect { aliases ->
                epgStore.prefetch(aliases.ifEmpty { visible.take(10).map { it.alias } })
            }
        }

        var firstVisible by remember { mutableStateOf(false) }
        // The flag stays set after the first true value, so the first-visible timing is logged at
        // most once per composition of this screen.
        LaunchedEffect(listState, channels) {
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }.collect { hasItems ->
                if (hasItems && !firstVisible) {
                    firstVisible = true
                    Log.d("MobilePremiumPerf", "first-visible elapsedMs=" + (SystemClock.elapsedRealtime() - perfStart))
                }
            }
        }

        // In the favorites view, loading and error take precedence over the empty message. The
        // list below is still composed in every case.
        if (favoritesOnly && favoritesState != null && favoritesState.busy) CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = accent)
        else if (favoritesOnly && favoritesState != null && favoritesState.error) Column(Modifier.padding(16.dp)) { Text("Не удалось загрузить избранное", color=Color.White); TextButton({scope.launch{favoritesState.refresh()}}) { Text("Повторить", color=accent) } }
        else if (visible.isEmpty()) Text(if (favoritesOnly && favoritesState?.favorites?.isEmpty() == true) "Вы пока не добавили телеканалы" else "Каналы не найдены", modifier=Modifier.padding(16.dp), color=Color.White)

        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = if (catalogDesign) PaddingValues(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 16.dp) else PaddingValues(0.dp), verticalArrangement = Arrangement.spacedBy(if (catalogDesign) 8.dp else 0.dp)) {
            // Items are keyed by alias, and the prefetch above reads these keys back as strings,
            // so the key type must stay a String alias.
            items(visible, key = { it.alias }) { channel ->
                MobileChannelItem(
                    channel = channel,
                    isCurrent = channel.alias == currentAlias,
                    snapshot = snapshots[channel.alias],
                    epgStore = epgStore,
                    nativeNowPlaying = nativeNowPlaying,
                    onPlay = { onPlay(channel) },
                    onGuide = { onGuide(channel) }
                )
            }
        }
    }
}

// One channel of the browser: the row with the channel's current programme from the EPG store.
// A row whose snapshot is not published yet reads the store directly.
@Composable
internal fun MobileChannelItem(
    channel: PremiumChannel,
    isCurrent: Boolean,
    snapshot: CurrentEpgSnapshot?,
    epgStore: MobilePremiumEpgStore,
    nativeNowPlaying: Boolean,
    onPlay: () -> Unit,
    onGuide: () -> Unit
) {
    val current = snapshot ?: epgStore.peek(channel.alias)
    MobileChannelRow(
        channel = channel,
        now = current?.now(),
        isLoading = current == null || current.state == CurrentEpgState.LOADING,
        isSelected = isCurrent,
        onClick = onPlay,
        onActionClick = onGuide,
        isClickable = true
    )
}

// Chip colours of the browser's filters: gold on the selected chip, the panel colour otherwise.
@Composable
private fun motionFilterChipColors(selected: Boolean, design: Boolean): SelectableChipColors {
    val accent = if (design) IptvGold else MobileGold
    return FilterChipDefaults.filterChipColors(
        containerColor = if (design) IptvPanel else Color(0xFF171C27),
        labelColor = if (selected) accent else Color.White,
        selectedContainerColor = accent.copy(alpha = if (design) 0.18f else 1f),
        selectedLabelColor = if (design) accent else Color.Black
    )
}
