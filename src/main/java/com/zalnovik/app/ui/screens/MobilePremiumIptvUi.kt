/*
 * Builds the Compose screens of the mobile IPTV section: a channel browser with search and
 * filters, a programme guide for one channel with a day column and that day's list, and a bottom
 * sheet with the details of one programme. The browser and the guide both use the EPG store held
 * on MyApplication.instance. The browser collects its current-programme snapshots and prefetches
 * the aliases of the rows on screen. The guide loads a channel's current programmes and whole
 * days. mobileProgramAction decides whether a programme is live, in the archive, or neither, and
 * the guide rows, the sheet and its watch button all call it with their own clock. Selection state
 * (filters, chosen day, open programme) lives in remembered Compose state, and back closes an open
 * sheet before it leaves the guide.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.material3.ExperimentalMaterial3Api
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.zalnovik.app.MyApplication
import com.zalnovik.app.data.premium.CurrentEpgSnapshot
import com.zalnovik.app.data.premium.CurrentEpgState
import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.data.premium.now
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.zalnovik.app.data.premium.PremiumEpgNow
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException

/**
 * Accent of the plain design. Screens in the catalog design (LocalIptvCatalogDesign in the
 * browser, isGold in the guide) switch to IptvGold, while the overlay, the error state and the
 * plain day highlight always use this colour.
 */
val MobileGold = Color(0xFFFFC857)

/**
 * Layer drawn over the player: a spinner while loading, a centred error message, and a corner
 * close button when closable. Loading and error are independent flags, so both can be drawn at
 * once, with the error column on top of the spinner.
 */
@Composable
private fun MobilePlayerOverlay(
    channel: PremiumChannel,
    closable: Boolean,
    loading: Boolean,
    error: String?,
    onClose: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            CircularProgressIndicator(color = MobileGold)
        }
        error?.let { message ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = message,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                // With closable set and an error shown, this button and the corner button below
                // both call the same onClose.
                if (closable) {
                    TextButton(onClick = onClose) {
                        Text("Закрыть", color = MobileGold)
                    }
                }
            }
        }
        if (closable) {
            TextButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
            ) {
                Text("× Закрыть", color = Color.White)
            }
        }
    }
}

/**
 * Full-screen message with a retry button; retry is called directly from the click, and any
 * coroutine work is left to the caller.
 */
@Composable
private fun MobileErrorState(message: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = Color.White)
        TextButton(onClick = retry) {
            Text("Повторить", color = MobileGold)
        }
    }
}

/**
 * Live wins first: whatever program.isNow accepts at now is LIVE before any archive rule is
 * checked. Otherwise a programme is ARCHIVE only if it has ended, the channel has an archive with
 * a positive archiveDays, and it starts inside the window below; everything else, future
 * programmes included, is NONE.
 */
fun mobileProgramAction(
    channel: PremiumChannel,
    program: PremiumProgram,
    now: Long
): MobileProgramAction {
    if (program.isNow(now)) return MobileProgramAction.LIVE
    // Start of the oldest day still covered by the channel's archive, counted from the day of `now`
    val window = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        .minusDays(channel.archiveDays.toLong())
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    // Worked example: now is 14:00 on day D and archiveDays is 3, so the window starts at 00:00 on
    // D-3. A programme from 23:00 on D-4 to 01:00 on D-3 starts before the window and gives NONE,
    // even though it ends inside it. The window follows the device time zone for both today and
    // midnight.
    return if (program.endTimeMs <= now && channel.archive && channel.archiveDays > 0 && program.startTimeMs >= window) {
        MobileProgramAction.ARCHIVE
    } else {
        MobileProgramAction.NONE
    }
}

/**
 * The day column is today plus archiveDays earlier days (0..days inclusive, so days+1 entries),
 * and each later day on which a known programme starts. Example: archiveDays 2 and programmes
 * starting on T, T+1 and T+2 give base [T, T-1, T-2] and scheduled [T, T+1, T+2], so the result is
 * [T+2, T+1, T, T-1, T-2].
 */
fun mobileGuideDates(
    channel: PremiumChannel,
    today: LocalDate,
    programs: List<PremiumProgram>
): List<LocalDate> {
    // Without this clamp a negative archiveDays would make the range 0..-1 empty and drop today
    // too; with it the column always holds at least today.
    val days = if (channel.archive) channel.archiveDays.coerceAtLeast(0) else 0
    val base = (0..days).map { today.minusDays(it.toLong()) }
    // Upcoming days that have scheduled programs
    val scheduled = programs
        .map { Instant.ofEpochMilli(it.startTimeMs).atZone(ZoneId.systemDefault()).toLocalDate() }
        .filter { it >= today }
    // distinct removes today when it appears in both lists, and the descending sort puts future
    // days at the top, then today, then the archive days.
    return (base + scheduled).distinct().sortedDescending()
}

/**
 * Maps the player's current menu to where back goes: only the exact string on the left maps to the
 * other label, and any other value, null included, gives null.
 */
fun mobilePlayerBack(menu: String?): String? = if (menu == "Программа") "Каналы" else null

/**
 * Bottom sheet for one programme: a title, start and end times, a scrolling description and either
 * a watch button or a reason why it cannot be watched. skipPartiallyExpanded opens the sheet fully
 * at once. The description is the only part that shrinks, so the header, divider and button stay
 * inside maxSheetHeight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgramDetailsSheet(program: PremiumProgram, action: MobileProgramAction, onDismiss: () -> Unit, onWatch: () -> Unit) {
    val density = LocalDensity.current
    val insets = WindowInsets.safeDrawing
    val configuration = LocalConfiguration.current
    // Worked example: a screen 800dp tall with 24dp top and 48dp bottom insets leaves 728dp. 90%
    // of that is 655.2dp, so the cap gives 640dp; on short screens the 90% figure wins instead.
    val systemVerticalInsets = with(density) { (insets.getTop(this) + insets.getBottom(this)).toDp() }
    // Sheet takes at most 90% of the screen height left by the system bars, capped at 640dp.
    val maxSheetHeight = minOf((configuration.screenHeightDp.dp - systemVerticalInsets).coerceAtLeast(0.dp) * 0.9f, 640.dp)
    // HH:mm in the default locale and the device time zone, remembered so recompositions reuse one
    // formatter instance.
    val formatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = 560.dp,
        containerColor = Color(0xFF171C27),
        contentWindowInsets = { WindowInsets.safeDrawing }
    ) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = maxSheetHeight).testTag("program-details").padding(horizontal = 16.dp)
        ) {
            BottomSheetDefaults.DragHandle(Modifier.align(Alignment.CenterHorizontally))
            Text(program.title, color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${formatter.format(program.startTimeMs)} – ${formatter.format(program.endTimeMs)}", color = MobileGold, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            // Keying on identityKey drops the remembered scroll state when another programme is
            // shown, so each description starts at its top instead of keeping the previous scroll
            // offset.
            key(program.identityKey) {
                // weight(1f, fill = false) lets the description take only the height left by the
                // other children under the heightIn cap, and scroll when it is longer.
                Column(Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()).testTag("program-description")) {
                    if (program.description.isNotBlank()) {
                        Text(program.description, color = Color.White, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 12.dp))
                    }
                }
            }
            HorizontalDivider(color = Color(0xFF343A46))
            // For NONE the message depends on isFuture against the wall clock read during this
            // composition, not the guide's ticking clock.
            if (action == MobileProgramAction.NONE) {
                val message = if (program.isFuture(System.currentTimeMillis())) "Ещё не началось" else "Архив недоступен"
                Text(message, color = Color(0xFFBCC3D0), modifier = Modifier.padding(vertical = 12.dp))
            } else {
                Button(onClick = onWatch, modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth().heightIn(min = 48.dp).testTag("program-action"), colors = ButtonDefaults.buttonColors(MobileGold, contentColor = Color.Black)) {
                    // Only LIVE gets the live label; any other action that reaches this branch
                    // gets the archive label.
                    Text(if (action == MobileProgramAction.LIVE) "Смотреть LIVE" else "Архив")
                }
            }
        }
    }
}

/**
 * Channel list with a title bar, a name search, an optional favourites toggle, category chips and
 * a lazy list of rows. Each row takes its now-playing data from the shared EPG store's snapshots.
 * perfStart is used only to time the two performance log lines.
 */
@Composable
fun MobileChannelBrowser(
    channels: List<PremiumChannel>, currentAlias: String?, onBack: () -> Unit, onPlay: (PremiumChannel) -> Unit, onGuide: (PremiumChannel) -> Unit, perfStart: Long = SystemClock.elapsedRealtime(),
    nativeNowPlaying: Boolean = false, showFavorites: Boolean = false
) {
    // Favourites state exists only when showFavorites is set; otherwise every favourites branch
    // below is skipped through the null checks.
    val favoritesState = if (showFavorites) rememberMobilePremiumFavorites() else null
    val scope = rememberCoroutineScope()
    var favoritesOnly by remember { mutableStateOf(false) }
    val catalogDesign = LocalIptvCatalogDesign.current
    val accent = if (catalogDesign) IptvGold else MobileGold
    // The store belongs to the application instance, so the browser, its rows and the guide all
    // share one set of snapshots and prefetches.
    val epgStore = MyApplication.instance.mobilePremiumEpgStore
    // Map from alias to snapshot; each new map published by the store recomposes the browser and
    // passes fresh snapshots to the rows.
    val snapshots by epgStore.snapshots.collectAsState()

    // Debug trace of every EPG snapshot the UI observes, with the alias sanitized for logging.
    LaunchedEffect(snapshots) {
        for ((alias, snapshot) in snapshots) {
            // Any character outside ASCII letters, digits, underscore, dot and dash becomes an
            // underscore, and the result is cut to 100 characters; for example "news hd/1" is
            // logged as "news_hd_1".
            val safeAlias = alias.replace(Regex("[^a-zA-Z0-9_.-]"), "_").take(100)
            Log.d("MobilePremiumEpg", "ui-observe alias=" + safeAlias + " state=" + snapshot.state + " store=" + System.identityHashCode(epgStore))
        }
    }

    var selectedCategory by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // Recomputed only when the channels list changes. Categories keep the order in which they
    // first appear and appear once each.
    val categories = remember(channels) { channels.map { it.category }.distinct() }

    LaunchedEffect(channels) {
        Log.d("MobilePremiumPerf", "categories-ready elapsedMs=" + (SystemClock.elapsedRealtime() - perfStart))
    }

    // System back on the browser goes straight to onBack, the same action as the arrow button.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(if (catalogDesign) IptvBlack else Color(0xFF090B12)).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = if (catalogDesign) 16.dp else 12.dp, vertical = if (catalogDesign) 8.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Все каналы", color = Color.White, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f), fontWeight = if (catalogDesign) FontWeight.Bold else null)
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Вернуться", tint = accent) }
        }
        OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = if (catalogDesign) 16.dp else 12.dp), textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White), placeholder = { Text("Поиск каналов") }, leadingIcon = if (catalogDesign) ({ Icon(Icons.Default.Search, contentDescription = null) }) else null, shape = if (catalogDesign) RoundedCornerShape(18.dp) else OutlinedTextFieldDefaults.shape, colors = if (catalogDesign) OutlinedTextFieldDefaults.colors(focusedTextColor=Color.White, unfocusedTextColor=Color.White, focusedContainerColor=IptvPanel, unfocusedContainerColor=IptvPanel, focusedBorderColor=accent, unfocusedBorderColor=Color.White.copy(alpha=.07f), cursorColor=accent) else OutlinedTextFieldDefaults.colors())
        LazyRow(contentPadding = PaddingValues(horizontal = if (catalogDesign) 16.dp else 12.dp, vertical = if (catalogDesign) 10.dp else 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (showFavorites) {
                // Both favourites chips call the same toggle, so tapping the chip that is already
                // selected switches to the other view.
                item { FilterChip(!favoritesOnly, { favoritesOnly = !favoritesOnly }, label={Text("Все")}, colors=motionFilterChipColors(selected = !favoritesOnly, design = catalogDesign)) }
                item { FilterChip(favoritesOnly, { favoritesOnly = !favoritesOnly }, label={Text("Избранное")}, colors=motionFilterChipColors(selected = favoritesOnly, design = catalogDesign)) }
            }
            item { FilterChip(selectedCategory == null, { selectedCategory = null }, label = { Text("Все") }, colors = motionFilterChipColors(selected = selectedCategory == null, design = catalogDesign)) }
            // Tapping the selected category clears it back to null, which is the same state the
            // all-categories chip sets.
            items(categories) { category -> FilterChip(selectedCategory == category, { selectedCategory = if (selectedCategory == category) null else category }, label = { Text(category) }, colors = motionFilterChipColors(selected = selectedCategory == category, design = catalogDesign)) }
        }

        // favoritesState.favorites is part of the key, so the list is rebuilt when favourites
        // finish loading. An empty query matches every name, because contains("") is true.
        val visible = remember(channels, selectedCategory, query, favoritesOnly, favoritesState?.favorites) {
            // While favourites are unknown, an empty list is passed, so the favourites-only view
            // starts with whatever mobileFavoriteChannels returns for it.
            val viewChannels = if (favoritesOnly) mobileFavoriteChannels(channels, favoritesState?.favorites ?: emptyList()) else channels
            viewChannels.filter { (selectedCategory == null || it.category == selectedCategory) && it.name.contains(query, ignoreCase = true) }
        }
        val listState = rememberLazyListState()

        // Any filter change scrolls back to the first row. A new channels list with the same
        // filters keeps the scroll position.
        LaunchedEffect(selectedCategory, query, favoritesOnly) {
            listState.scrollToItem(0)
        }
        // Prefetch EPG for the first channels, then for whatever rows become visible while scrolling.
        LaunchedEffect(listState, visible) {
            // The first ten visible channels are prefetched before any layout exists. combine with
            // a one-shot flow passes each visible-key list on, and the keys are aliases because
            // the list below uses the alias as its item key. When no row is laid out, the first
            // ten are used again. The whole effect restarts, and prefetches again, whenever the
            // filtered list changes.
            epgStore.prefetch(visible.take(10).map { it.alias })
            combine(
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.distinct() },
                flow { emit(Unit) }
            ) { aliases, _ -> aliases }.collect { aliases ->
                epgStore.prefetch(aliases.ifEmpty { visible.take(10).map { it.alias } })
            }
        }

        // Remembered without keys, so the first-visible time is logged once for the life of this
        // browser, even when the effect below restarts for a new channels list.
        var firstVisible by remember { mutableStateOf(false) }
        LaunchedEffect(listState, channels) {
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }.collect { hasItems ->
                if (hasItems && !firstVisible) {
                    firstVisible = true
                    Log.d("MobilePremiumPerf", "first-visible elapsedMs=" + (SystemClock.elapsedRealtime() - perfStart))
                }
            }
        }

        // Status line order: loading favourites wins over a favourites error, which wins over the
        // empty message. The list below is still composed in every case.
        if (favoritesOnly && favoritesState != null && favoritesState.busy) CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = accent)
        else if (favoritesOnly && favoritesState != null && favoritesState.error) Column(Modifier.padding(16.dp)) { Text("Не удалось загрузить избранное", color=Color.White); TextButton({scope.launch{favoritesState.refresh()}}) { Text("Повторить", color=accent) } }
        else if (visible.isEmpty()) Text(if (favoritesOnly && favoritesState?.favorites?.isEmpty() == true) "Вы пока не добавили телеканалы" else "Каналы не найдены", modifier=Modifier.padding(16.dp), color=Color.White)

        // weight(1f) gives the list all the height left under the header, chips and status line.
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = if (catalogDesign) PaddingValues(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 16.dp) else PaddingValues(0.dp), verticalArrangement = Arrangement.spacedBy(if (catalogDesign) 8.dp else 0.dp)) {
            // The alias keys each row and also feeds the prefetch effect. LazyColumn needs keys to
            // be unique, so two channels with the same alias cannot be listed together.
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
    // Loading text shows while there is no snapshot or its state is LOADING. Any other state
    // without a current programme shows the unavailable text.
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
    // The plain design fills a selected chip with solid gold and a black label. The catalog design
    // uses an 18% gold tint with a gold label, and unselected chips sit on the panel colour.
    return FilterChipDefaults.filterChipColors(
        containerColor = if (design) IptvPanel else Color(0xFF171C27),
        labelColor = if (selected) accent else Color.White,
        selectedContainerColor = accent.copy(alpha = if (design) 0.18f else 1f),
        selectedLabelColor = if (design) accent else Color.Black
    )
}

/**
 * One channel line in the mobile IPTV list, drawn in either the catalog design or the
 * plain design, with its logo, now-playing text and progress.
 */
@Composable
fun MobileChannelRow(
    channel: PremiumChannel,
    now: PremiumEpgNow?,
    isLoading: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onActionClick: () -> Unit,
    isClickable: Boolean = false,
) {
    // The design comes from the composition local, not a parameter, so the same call renders
    // either layout depending on the surrounding screen.
    val iptvDesign = LocalIptvCatalogDesign.current
    val rowGold = if (iptvDesign) IptvGold else MobileGold
    val rowMuted = if (iptvDesign) IptvMuted else Color(0xFFBCC3D0)

    // The catalog layout is a rounded, shadowed card with a 52dp logo tile and a compact action
    // row. It returns at the end, so everything after that return draws the plain design.
    if (iptvDesign) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(4.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (isSelected) rowGold.copy(alpha = 0.10f) else IptvPanel,
                )
                .border(
                    width = 1.dp,
                    color = if (isSelected) rowGold.copy(alpha = 0.48f) else Color.White.copy(alpha = 0.07f),
                    shape = RoundedCornerShape(18.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = channel.name,
                    modifier = Modifier.size(46.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                Text(
                    text = channel.name,
                    color = if (isSelected) rowGold else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Shows the current programme name when there is one; without it, the text depends
                // only on isLoading.
                Text(
                    text = now?.name
                        ?: if (isLoading) "Программа загружается…" else "Программа недоступна",
                    color = rowMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                    ) {
                        if (now != null) {
                            // progress is treated as a percentage and clamped, so 45 gives 0.45
                            // and 130 gives 1. The lambda form reads the value at draw time, and
                            // remember(now) rebuilds it only for a new now object.
                            val progress = remember(now) {
                                { (now.progress / 100f).coerceIn(0f, 1f) }
                            }
                            LinearProgressIndicator(
                                progress = progress,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(50)),
                                color = rowGold,
                                trackColor = Color.White.copy(alpha = 0.07f),
                            )
                        }
                    }
                    // Compact action button without the default minimum touch size.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                        TextButton(
                            onClick = onActionClick,
                            modifier = Modifier.heightIn(min = 28.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = rowGold.copy(alpha = 0.08f),
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) {
                            Text(
                                text = "Программа",
                                color = rowGold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The chevron opens the guide only when isClickable is set. A tap anywhere
                    // else on the row still calls onClick, which plays the channel.
                    Text(
                        text = "›",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .then(
                                if (isClickable) Modifier.clickable(onClick = onActionClick) else Modifier,
                            ),
                        color = rowMuted,
                    )
                }
            }
        }
        // Ends the catalog branch so the plain layout below is not drawn as well.
        return
    }

    val optionalCardModifier = if (iptvDesign) {
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .border(
                1.dp,
                if (isSelected) rowGold.copy(alpha = 0.48f) else Color.White.copy(alpha = 0.07f),
                RoundedCornerShape(16.dp),
            )
    } else {
        Modifier
    }
    // A selected row gets an 18% gold tint; an unselected plain row uses its dark row colour.
    val rowBackground = if (isSelected) {
        rowGold.copy(alpha = 0.18f)
    } else if (iptvDesign) {
        IptvPanel
    } else {
        Color(0xFF11151E)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (iptvDesign) Modifier.heightIn(min = 84.dp) else Modifier.height(84.dp))
            .then(optionalCardModifier)
            .background(rowBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = channel.name,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = channel.name,
                color = if (isSelected) rowGold else Color.White,
                maxLines = 1,
            )
            Text(
                text = now?.name
                    ?: if (isLoading) "Программа загружается…" else "Программа недоступна",
                color = rowMuted,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            if (now != null) {
                val progress = remember(now) {
                    { (now.progress / 100f).coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = rowGold,
                )
            }
        }
        // This button keeps the default minimum touch size, unlike the compact button of the
        // catalog layout.
        TextButton(
            onClick = onActionClick,
            contentPadding = PaddingValues(4.dp),
        ) {
            Text(
                text = "Программа",
                color = rowGold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = "›",
            modifier = Modifier
                .padding(start = 4.dp)
                .then(
                    if (isClickable) {
                        Modifier.clickable(onClick = onActionClick)
                    } else {
                        Modifier
                    },
                ),
            color = Color.White,
        )
    }

    // Only plain rows are separated by dividers; catalog rows are separated by the browser list's
    // 8dp spacing.
    if (!iptvDesign) {
        HorizontalDivider(color = Color(0xFF242936))
    }
}

/**
 * Guide for one channel: a day column on the left and the chosen day's programmes on the right,
 * with a sheet for the tapped programme. A one-second clock drives the live and archive marks. One
 * effect loads the channel's current programmes to extend the day column, and another loads the
 * chosen day, showing the cached copy first.
 */
@Composable
fun MobileProgramGuide(
    channel: PremiumChannel,
    onBack: () -> Unit,
    isGold: Boolean = true,
    onWatch: (PremiumProgram, MobileProgramAction) -> Unit
) {
    val repository = MyApplication.instance.mobilePremiumEpgStore
    // Fixed at first composition and not keyed by channel, so the day column keeps the same today
    // while the guide stays on screen, even past midnight.
    val repositoryDate = remember { LocalDate.now() }
    // selectedDate and discovered reset when the channel changes. programs, the loading flag, the
    // error and the open sheet are not keyed, so they carry over until the day effect reloads.
    var selectedDate by remember(channel.alias) { mutableStateOf(repositoryDate) }
    var discovered by remember(channel.alias) { mutableStateOf(emptyList<PremiumProgram>()) }
    var programs by remember { mutableStateOf(emptyList<PremiumProgram>()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var retryNonce by remember { mutableIntStateOf(0) }
    var selectedProgram by remember { mutableStateOf<PremiumProgram?>(null) }
    var clockMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Runs until the guide leaves composition, where delay is cancelled. Each tick recomposes the
    // marks and the open sheet's action.
    LaunchedEffect(Unit) {
        while (true) {
            clockMillis = System.currentTimeMillis()
            delay(1_000)
        }
    }

    LaunchedEffect(channel.alias) {
        try {
            // These programmes only feed the day column through discovered. CancellationException
            // is rethrown so leaving the screen still ends the effect, because the general catch
            // would otherwise swallow it.
            discovered = repository.loadCurrentPrograms(channel.alias)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Failures here are ignored; the selected-day load below reports errors.
        }
    }

    // Restarts for a new channel, a new day or a retry (retryNonce is bumped by the retry button).
    // A restart cancels the load still in flight.
    LaunchedEffect(channel.alias, selectedDate, retryNonce) {
        // Show the cached day first; only show the spinner when nothing is cached.
        programs = repository.cachedDay(channel.alias, selectedDate.toString()) ?: emptyList()
        // The spinner shows only when nothing is cached for the day; a cached day stays visible
        // while it is reloaded.
        isLoading = programs.isEmpty()
        errorText = null
        try {
            programs = repository.loadEpgDay(channel.alias, selectedDate.toString())
            // Merged by identityKey so reloading a day adds no duplicates. The merged list feeds
            // mobileGuideDates, so loading a day can add future days to the column.
            discovered = (discovered + programs).distinctBy(PremiumProgram::identityKey)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            errorText = "Не удалось загрузить программу"
        } finally {
            // Runs on success, failure and cancellation; a restarted effect sets the flag again
            // from the cache.
            isLoading = false
        }
    }

    // Back first closes an open sheet and only then leaves the guide.
    BackHandler {
        backFromGuide(
            onBack = onBack,
            selectedProgram = selectedProgram,
            setSelectedProgram = { selectedProgram = it }
        )
    }

    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    val gold = if (isGold) IptvGold else MobileGold

    Column(
        Modifier
            .fillMaxSize()
            .background(if (isGold) IptvBlack else Color(0xFF090B12))
            .safeDrawingPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isGold) 4.dp else 0.dp,
                    vertical = if (isGold) 8.dp else 0.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isGold) {
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        channel.name,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = if (isGold) MaterialTheme.typography.titleMedium else LocalTextStyle.current
                    )
                }
            } else {
                Text(channel.name, Modifier.weight(1f), color = Color.White, maxLines = 1)
            }
        }

        Row(
            Modifier
                .weight(1f)
                .padding(horizontal = if (isGold) 12.dp else 0.dp),
            verticalAlignment = Alignment.Top
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(if (isGold) 88.dp else 108.dp)
                    .fillMaxHeight(),
                contentPadding = PaddingValues(vertical = if (isGold) 4.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(if (isGold) 6.dp else 0.dp)
            ) {
                // The column's LazyListScope is passed in explicitly because guideListContent is a
                // plain function rather than an extension.
                guideListContent(
                    channel,
                    repositoryDate,
                    discovered,
                    isGold,
                    gold,
                    selectedDate,
                    { selectedDate = it },
                    this
                )
            }

            Column(Modifier.weight(1f).padding(start = if (isGold) 12.dp else 0.dp)) {
                if (isLoading) {
                    CircularProgressIndicator(Modifier.padding(16.dp), color = gold)
                }
                errorText?.let {
                    Text(it, color = Color.White)
                    // Bumping the nonce reruns the day effect for the same channel and day.
                    TextButton(onClick = { retryNonce++ }) { Text("Повторить") }
                }
                // The empty text appears only after a load has finished without error and produced
                // no programmes.
                if (!isLoading && errorText == null && programs.isEmpty()) {
                    Text("Программа отсутствует", Modifier.padding(16.dp), color = Color.White)
                }

                val programListState = rememberLazyListState()
                // Choosing another day scrolls the programme list back to its first item.
                LaunchedEffect(selectedDate) {
                    programListState.scrollToItem(0)
                }

                LazyColumn(state = programListState) {
                    // identityKey must be unique within a day for these item keys; the day load
                    // merges on the same key.
                    items(programs, key = { it.identityKey }) { program ->
                        guideDayContent(
                            program = program,
                            isGold = isGold,
                            format = format,
                            gold = gold,
                            channel = channel,
                            clockMillis = clockMillis,
                            onSelectProgram = { selectedProgram = it }
                        )
                    }
                }
            }
        }
    }

    selectedProgram?.let { program ->
        val action = mobileProgramAction(channel, program, clockMillis)
        ProgramDetailsSheet(
            program = program,
            action = action,
            onDismiss = { selectedProgram = null },
            onWatch = { watchFromGuide(channel, program, onWatch, setSelectedProgram = { selectedProgram = it }) }
        )
    }
}

// Back closes an open programme sheet first; with none open it leaves the guide.
private fun backFromGuide(
    onBack: () -> Unit,
    selectedProgram: PremiumProgram?,
    setSelectedProgram: (PremiumProgram?) -> Unit
) {
    // Back press handler for the guide.
    if (selectedProgram != null) setSelectedProgram(null) else onBack()
}

// The sheet's watch button: the sheet closes and the programme goes to the caller with the action
// (live or archive) it has at this moment; a programme with no action plays nothing.
private fun watchFromGuide(
    channel: PremiumChannel,
    program: PremiumProgram,
    onWatch: (PremiumProgram, MobileProgramAction) -> Unit,
    setSelectedProgram: (PremiumProgram?) -> Unit
) {
    // Reads the wall clock at the moment of the tap, so the action sent can differ from the one
    // shown, which was computed with a clock up to a second old.
    val action = mobileProgramAction(channel, program, System.currentTimeMillis())
    // The sheet closes even when the action turns out to be NONE and nothing is played.
    setSelectedProgram(null)
    if (action != MobileProgramAction.NONE) onWatch(program, action)
}

// The day column: today, the archive days and the scheduled days ahead, newest first.
private fun guideListContent(
    channel: PremiumChannel,
    today: LocalDate,
    programs: List<PremiumProgram>,
    isGold: Boolean,
    gold: Color,
    selectedDate: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    scope: LazyListScope
) {
    // Date strings are ISO values, and mobileGuideDates has already removed duplicates, so the
    // keys are unique.
    scope.items(mobileGuideDates(channel, today, programs), key = { it.toString() }) { date ->
        val selected = date == selectedDate
        Text(
            date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru"))).uppercase(Locale.ROOT),
            color = if (selected) { if (isGold) gold else Color.Black } else { if (isGold) IptvMuted else Color.White },
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (isGold && selected) FontWeight.Bold else null,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isGold) Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, if (selected) gold.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp)) else Modifier)
                .background(if (selected) { if (isGold) gold.copy(alpha = 0.12f) else MobileGold } else { if (isGold) IptvPanel else Color.Transparent })
                .clickable { onSelectDate(date) }
                .padding(horizontal = 8.dp, vertical = if (isGold) 12.dp else 18.dp)
        )
    }
}

// One programme of the chosen day: start time, title and its LIVE / archive mark; a tap opens the sheet.
@Composable
private fun guideDayContent(
    program: PremiumProgram,
    isGold: Boolean,
    format: SimpleDateFormat,
    gold: Color,
    channel: PremiumChannel,
    clockMillis: Long,
    onSelectProgram: (PremiumProgram) -> Unit
) {
    // Tapping anywhere in the programme's block opens the details sheet for it.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onSelectProgram(program) }
            .padding(horizontal = if (isGold) 8.dp else 12.dp, vertical = if (isGold) 10.dp else 12.dp)
    ) {
        Text(
            format.format(program.startTimeMs),
            color = gold,
            fontWeight = if (isGold) FontWeight.Bold else null,
            style = if (isGold) MaterialTheme.typography.labelLarge else LocalTextStyle.current
        )
        Text(
            program.title,
            modifier = Modifier.padding(top = if (isGold) 3.dp else 0.dp),
            color = Color.White,
            style = if (isGold) MaterialTheme.typography.bodyMedium else LocalTextStyle.current
        )
        // Uses the ticking clock, so the LIVE and archive marks move to the next programme within
        // a second of a change. NONE draws no mark.
        when (mobileProgramAction(channel, program, clockMillis)) {
            MobileProgramAction.LIVE -> Text("LIVE", color = gold, style = MaterialTheme.typography.labelSmall)
            MobileProgramAction.ARCHIVE -> Text("Доступен архив", modifier = Modifier.padding(top = if (isGold) 3.dp else 0.dp), color = if (isGold) IptvMuted else Color(0xFFBCC3D0), style = MaterialTheme.typography.labelSmall)
            else -> Unit
        }
    }
    // The divider is drawn after each programme, outside its clickable column.
    HorizontalDivider(color = if (isGold) Color.White.copy(alpha = 0.07f) else Color(0xFF242936))
}

// Seeking is only offered for an archive stream that also allows seeking.
fun mobileArchiveSeekable(archive: Boolean, seekable: Boolean): Boolean = archive && seekable
