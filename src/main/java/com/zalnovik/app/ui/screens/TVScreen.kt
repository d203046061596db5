/*
 * Downloads a channel playlist in extended M3U form, groups its entries by their group-title
 * attribute and plays them full screen in a VideoView, with a name banner, switch buttons, a
 * sliding channel panel and a two-column programme-guide card layered on top. All state is
 * remembered Compose state inside this one composable; the local functions playChannelByRealIndex,
 * playUrl and loadEpgForChannel change it, and the root Box's key handler and the buttons route to
 * them according to which layer is open, checking info first, then the panel, then the overlay.
 * While the list loads a spinner is shown and the composable returns early, so the effects, the
 * player and the overlays below only exist once loading has finished. The VideoView is created
 * once through AndroidView; a stream requested before it exists is parked in pendingStreamUrl and
 * started by the factory.
 */
package com.zalnovik.app.ui.screens

import android.net.Uri
import android.util.Base64
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Composable
fun TVScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Screens at least 720 dp wide count as tablets, which widens the channel panel from 280 to
    // 400 dp and the square buttons from 40 to 56 dp.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 720
    val panelWidth = if (isTablet) 400.dp else 280.dp
    val buttonSize = if (isTablet) 56.dp else 40.dp

    // --- Состояния ---
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // Maps each group-title to its channels in playlist order, plus the key "Все" holding every
    // channel; after loading, that "Все" entry is the same list object that channels points to.
    var channelsByGroup by remember { mutableStateOf<Map<String, List<Channel>>>(emptyMap()) }
    var groupNames by remember { mutableStateOf<List<String>>(emptyList()) }
    // "Все" is the pseudo-group meaning the whole list; filteredChannels compares against this
    // exact string, and the chip row always lists it first.
    var selectedGroup by remember { mutableStateOf("Все") }
    var isLoading by remember { mutableStateOf(true) }
    // Index into the full channels list, not into filteredChannels; it drives next/previous
    // wrapping, the "playing" highlight in the panel and the number shown in the banner.
    var selectedIndex by remember { mutableStateOf(0) }
    var currentChannel by remember { mutableStateOf<Channel?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var isPanelOpen by remember { mutableStateOf(false) }
    // Starts true so the side buttons are visible on entry; the auto-hide effect below clears it 5
    // seconds later.
    var isOverlayVisible by remember { mutableStateOf(true) }
    // Controls only the top name banner; playChannelByRealIndex sets it for 300 ms after each
    // switch.
    var isVideoVisible by remember { mutableStateOf(false) }
    var isInfoVisible by remember { mutableStateOf(false) }
    // Keyboard cursor in the panel, indexing filteredChannels; Enter plays the channel at this
    // position.
    var focusedIndex by remember { mutableStateOf(0) }
    // Page of ten channels shown in the panel's pager label; it is set when the panel opens and by
    // the pager buttons, independently of focusedIndex.
    var channelPageIndex by remember { mutableStateOf(0) }
    // Zero-based page of ten guide entries in the info card; pStart below is epgPageIndex * 10.
    var epgPageIndex by remember { mutableStateOf(0) }

    // --- LazyListStates ---
    val channelListState = rememberLazyListState()
    val groupListState = rememberLazyListState()
    val epgListState = rememberLazyListState()
    // Attached to the root Box so that box can hold focus and receive the key events handled
    // below.
    val screenFocusRequester = remember { FocusRequester() }

    // --- EPG ---
    var epgPrograms by remember { mutableStateOf<List<EPGProgram>>(emptyList()) }
    var isEpgLoading by remember { mutableStateOf(false) }

    // Set by the AndroidView factory; it stays null until the player has been composed, which is
    // after loading ends, so playUrl has to cope with it being missing.
    var videoViewRef by remember { mutableStateOf<VideoView?>(null) }
    // Holds the delayed retry scheduled by the player's error listener; playUrl and disposal
    // cancel it so that a stale retry does not restart an old stream.
    var playJob by remember { mutableStateOf<Job?>(null) }
    // A stream URL asked for while videoViewRef was still null; the factory consumes and clears
    // it.
    var pendingStreamUrl by remember { mutableStateOf<String?>(null) }

    // The playlist address is kept Base64-encoded and decoded on each composition; only the
    // loading effect reads it.
    val channelsUrl = String(Base64.decode("aHR0cHM6Ly9hbGxhdHZhcHAub25lL3R2L3dvcmtpbmdfY2hhbm5lbHMubTN1OA==", Base64.DEFAULT), Charsets.UTF_8)
    // The guide endpoint is built from a character array; loadEpgForChannel appends "?id=" and the
    // channel's epgId to it.
    val epgUrl = String(charArrayOf('h','t','t','p','s',':','/','/','m','e','d','i','a','.','e','x','a','m','p','l','e','/','g','e','t','_','e','p','g','.','p','h','p'))

    // Каналы выбранной группы
    val filteredChannels = remember(selectedGroup, channels, channelsByGroup) {
        // Recomputed only when one of the three keys changes; a group name missing from the map
        // yields an empty list rather than null.
        if (selectedGroup == "Все") channels else (channelsByGroup[selectedGroup] ?: emptyList())
    }

    // --- Вспомогательные функции ---
    fun formatTime(millis: Long): String {
        if (millis <= 0) return "--:--"
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date(millis))
    }

    // Fetches the guide for one channel on the IO dispatcher in the screen's scope. The reply must
    // be JSON with a "data" array of objects carrying "name", "start" and "end"; start and end
    // arrive as strings and a value that does not parse as a Long becomes 0, so "start":"abc"
    // gives startTime 0. A missing key makes getString throw, and the catch then drops the whole
    // guide. The finally block clears isEpgLoading on every path, including early returns and
    // failures.
    fun loadEpgForChannel(channel: Channel) {
        scope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url("$epgUrl?id=${channel.epgId}").build()
                val response = client.newCall(request).execute()
                // A non-success status closes the response and leaves epgPrograms as the caller
                // left it, which is empty after a channel switch.
                if (!response.isSuccessful) { response.close(); return@launch }
                val body = response.body?.string() ?: return@launch
                val json = JSONObject(body)
                val dataArray = json.optJSONArray("data") ?: return@launch
                val programs = mutableListOf<EPGProgram>()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val startRaw = item.getString("start").toLongOrNull() ?: 0L
                    val endRaw = item.getString("end").toLongOrNull() ?: 0L
                    programs.add(EPGProgram(title = item.getString("name"), startTime = startRaw, endTime = endRaw))
                }
                // The result is published on the main thread only if the user is still on the same
                // channel, compared with ==, so a slow reply for a channel already switched away
                // from is thrown away.
                withContext(Dispatchers.Main) {
                    if (currentChannel == channel) epgPrograms = programs
                }
            } catch (_: Exception) {
                // молча игнорируем — EPG не критичен
            } finally {
                isEpgLoading = false
            }
        }
    }

    // Clears any shown error, cancels a pending retry, then restarts the VideoView on the new URI.
    // The prepared listener set here turns looping off and starts playback once the stream is
    // ready, while the direct start() call below asks the VideoView to begin straight away. Any
    // exception thrown on the way is turned into the on-screen error text.
    fun playUrl(url: String) {
        try {
            errorMessage = null
            playJob?.cancel()
            // Before the player exists the URL is only remembered, and the function returns
            // without touching playback; the AndroidView factory picks it up.
            val vv = videoViewRef ?: run { pendingStreamUrl = url; return }
            vv.stopPlayback()
            vv.setVideoURI(Uri.parse(url))
            vv.setOnPreparedListener { mp -> mp.isLooping = false; vv.start() }
            vv.start()
        } catch (e: Exception) {
            errorMessage = "Ошибка воспроизведения"
        }
    }

    // Takes a position in the full channels list; anything outside 0 until size is ignored, which
    // covers the -1 that indexOf returns for a channel it cannot find. The old guide is cleared
    // and isEpgLoading is raised before the fetch starts, so the panel-open effect does not launch
    // a second fetch for the same channel.
    fun playChannelByRealIndex(realIndex: Int) {
        if (realIndex < 0 || realIndex >= channels.size) return
        selectedIndex = realIndex
        currentChannel = channels[realIndex]
        epgPrograms = emptyList()
        isEpgLoading = true
        playUrl(channels[realIndex].url)
        loadEpgForChannel(channels[realIndex])
        isVideoVisible = true
        // The banner is visible for 300 ms after each switch; every call launches its own hide
        // coroutine.
        scope.launch {
            delay(300)
            isVideoVisible = false
        }
    }

    // Wraps around the full list regardless of the selected group: with 5 channels, index 4 goes
    // to (4 + 1) % 5 = 0.
    fun nextChannel() {
        if (channels.isEmpty()) return
        val next = (selectedIndex + 1) % channels.size
        playChannelByRealIndex(next)
    }

    fun previousChannel() {
        if (channels.isEmpty()) return
        // Wraps backwards: from index 0 with 5 channels the previous channel is 4.
        val prev = if (selectedIndex == 0) channels.size - 1 else selectedIndex - 1
        playChannelByRealIndex(prev)
    }

    // --- Загрузка каналов ---
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(channelsUrl).build()
                val response = client.newCall(request).execute()
                // A failed status is turned into an exception, so the catch below ends loading and
                // shows the load-error text.
                if (!response.isSuccessful) { response.close(); throw Exception("HTTP ${response.code}") }
                // A missing body is treated as empty text, which produces no channels and no error
                // message.
                val body = response.body?.string() ?: ""

                // Insertion order is kept, so groups appear in the chip row in the order they
                // first occur in the playlist.
                val map = linkedMapOf<String, MutableList<Channel>>()
                var pendingName = ""
                var pendingGroup = ""
                var pendingLogo = ""
                var pendingId = ""

                body.lines().forEach { line ->
                    val t = line.trim()
                    when {
                        t.startsWith("#EXTINF:") -> {
                            // The name is everything after the last comma, so a line ending in
                            // ",A, B" yields the name "B".
                            pendingName = t.substringAfterLast(",").trim()
                            // A missing attribute gives an empty string, so channels without
                            // group-title are filed under an empty group name that also shows up
                            // as a chip.
                            pendingGroup = Regex("""group-title="([^"]*)"""").find(t)?.groupValues?.getOrNull(1) ?: ""
                            pendingLogo = Regex("""tvg-logo="([^"]*)"""").find(t)?.groupValues?.getOrNull(1) ?: ""
                            pendingId = Regex("""tvg-id="([^"]*)"""").find(t)?.groupValues?.getOrNull(1) ?: ""
                        }
                        t.startsWith("http") -> {
                            val ch = Channel(pendingName, t, pendingLogo, pendingGroup, pendingId)
                            map.getOrPut(pendingGroup) { mutableListOf() }.add(ch)
                            // Each channel goes into its own group and into "Все"; a channel whose
                            // group-title is itself "Все" lands in that list twice.
                            map.getOrPut("Все") { mutableListOf() }.add(ch)
                            // Only the name is reset here. Group, logo and id carry over, so a
                            // second URL line with no #EXTINF of its own gets an empty name but
                            // the previous entry's group.
                            pendingName = ""
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // getOrPut guarantees the "Все" entry exists even for an empty playlist, and
                    // channels shares that list with the map.
                    channels = map.getOrPut("Все") { mutableListOf() }
                    channelsByGroup = map
                    // Seeding the linked set with "Все" puts it first; the filter stops it from
                    // being added a second time.
                    groupNames = linkedSetOf("Все").also {
                        it.addAll(map.keys.filter { k -> k != "Все" })
                    }.toList()
                    // Auto-plays the first channel. At this moment the player has not been
                    // composed yet, so playUrl only stores pendingStreamUrl, and the AndroidView
                    // factory starts it after the next composition.
                    if (channels.isNotEmpty()) playChannelByRealIndex(0)
                    // Clearing the flag ends the early return below, which lets the effects and
                    // the player compose for the first time.
                    isLoading = false
                }
            } catch (e: Exception) {
                // On failure loading is switched off and an error message is shown, leaving an
                // empty list and no channel playing.
                withContext(Dispatchers.Main) { isLoading = false; errorMessage = "Не удалось загрузить каналы" }
            }
        }

    }

    // =====================================================================
    // 🔄 ЭКРАН ЗАГРУЗКИ
    // =====================================================================
    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(60.dp),
                    color = Color.Red
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text("Загрузка каналов...", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Returning here skips every effect and view declared further down until loading finishes.
        return
    }

    // --- Авто-скрытие оверлеев через 5 сек ---
    LaunchedEffect(isOverlayVisible) {
        // The effect restarts on each change of isOverlayVisible, but the panel and info flags are
        // checked only when it starts, so opening either during the 5000 ms wait does not cancel
        // the hide.
        if (isOverlayVisible && !isPanelOpen && !isInfoVisible) {
            delay(5000)
            isOverlayVisible = false
        }
    }

    // --- Синхронизация панели каналов при открытии ---
    LaunchedEffect(isPanelOpen) {
        // Runs each time the panel opens. It scrolls the chip row to the selected group and puts
        // the cursor on the playing channel; if that channel is not in the current group, indexOf
        // gives -1 and the cursor falls back to 0. The page is position / 10, so position 23 shows
        // as page 3. A guide is fetched only if none is shown and none is loading.
        if (!isPanelOpen || filteredChannels.isEmpty()) return@LaunchedEffect

        val groupIdx = groupNames.indexOf(selectedGroup)
        if (groupIdx >= 0) groupListState.scrollToItem(groupIdx)

        val currentPos = filteredChannels.indexOf(currentChannel).coerceAtLeast(0)
        focusedIndex = currentPos
        channelPageIndex = currentPos / 10
        channelListState.scrollToItem(currentPos)

        if (epgPrograms.isEmpty() && !isEpgLoading) {
            currentChannel?.let { loadEpgForChannel(it) }
        }
    }

    // --- Сброс страницы EPG при открытии окна ---
    LaunchedEffect(isInfoVisible, epgPrograms) {
        // Keyed on both values, so the guide returns to its first page when the card opens and
        // again whenever a new guide list arrives while it is open.
        if (!isInfoVisible || epgPrograms.isEmpty()) return@LaunchedEffect
        epgPageIndex = 0
        scope.launch { epgListState.scrollToItem(0) }
    }

    // --- Очистка ресурсов ---
    DisposableEffect(Unit) {
        // Registered only after loading finished, because of the early return; on leaving the
        // screen it cancels the pending retry and stops the stream.
        onDispose {
            playJob?.cancel()
            videoViewRef?.stopPlayback()
        }
    }

    // --- Главный контейнер ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(screenFocusRequester)
            .clickable {
                // A tap toggles the side buttons only when neither the panel nor the info card is
                // open.
                if (!isPanelOpen && !isInfoVisible) {
                    isOverlayVisible = !isOverlayVisible
                }
            }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown events are handled; returning true consumes a key, and false lets
                // it propagate to other handlers.
                when (event.key) {
                    Key.Escape, Key.Back -> {
                        // Back and Escape close the topmost layer in the order info card, panel,
                        // overlay; with nothing open the key is reported as unhandled.
                        when {
                            isInfoVisible -> { isInfoVisible = false; true }
                            isPanelOpen -> { isPanelOpen = false; true }
                            isOverlayVisible -> { isOverlayVisible = false; true }
                            else -> false
                        }
                    }
                    // Enter closes the info card, plays the focused panel entry, or toggles the
                    // overlay, checked in that order.
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        if (isInfoVisible) { isInfoVisible = false; true }
                        else if (isPanelOpen) {
                            if (focusedIndex in filteredChannels.indices) {
                                // focusedIndex is a position in the filtered list, so it is mapped
                                // back to the full list with indexOf before playing: the third
                                // channel of a group might be channel 41 overall.
                                playChannelByRealIndex(channels.indexOf(filteredChannels[focusedIndex]))
                                isVideoVisible = true
                                isPanelOpen = false
                            }
                            true
                        } else {
                            isOverlayVisible = !isOverlayVisible
                            true
                        }
                    }
                    // Whichever branch runs, the key is consumed by the true below, including when
                    // the panel cursor is already at the top.
                    Key.DirectionUp, Key.Minus -> {
                        when {
                            isInfoVisible -> {
                                isInfoVisible = false
                            }
                            isPanelOpen -> {
                                if (focusedIndex > 0) { focusedIndex--; true }
                            }
                            else -> previousChannel()
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        when {
                            // Down closes the info card and resets its page; in the panel it moves
                            // the cursor down until the last entry; otherwise it switches to the
                            // next channel.
                            isInfoVisible -> {
                                isInfoVisible = false
                                epgPageIndex = 0
                            }
                            isPanelOpen -> {
                                if (focusedIndex < filteredChannels.size - 1) { focusedIndex++; true }
                            }
                            else -> nextChannel()
                        }
                        true
                    }
                    // Outside the panel and the info card Plus switches to the next channel;
                    // inside the panel it moves the cursor the same way as Up.
                    Key.Plus -> {
                        when {
                            isInfoVisible -> {
                                isInfoVisible = false
                            }
                            isPanelOpen -> {
                                if (focusedIndex > 0) { focusedIndex--; true }
                            }
                            else -> nextChannel()
                        }
                        true
                    }
                    // Right opens the panel and raises the overlay flag; while the panel is open
                    // the key is consumed and nothing else happens.
                    Key.DirectionRight -> {
                        when {
                            isInfoVisible -> { isInfoVisible = false; epgPageIndex = 0; true }
                            isPanelOpen -> true
                            else -> { isPanelOpen = true; isOverlayVisible = true; true }
                        }
                    }
                    Key.DirectionLeft -> {
                        when {
                            // Left behaves like Back: it closes the topmost open layer or leaves
                            // the key unhandled.
                            isInfoVisible -> { isInfoVisible = false; true }
                            isPanelOpen -> { isPanelOpen = false; true }
                            isOverlayVisible -> { isOverlayVisible = false; true }
                            else -> false
                        }
                    }
                    Key.Home, Key.MoveHome -> {
                        when {
                            // Home puts the cursor on the first channel and animates the list
                            // there; in the info card it returns to the first guide page.
                            isPanelOpen -> { focusedIndex = 0; scope.launch { channelListState.animateScrollToItem(0) }; true }
                            isInfoVisible -> { epgPageIndex = 0; scope.launch { epgListState.animateScrollToItem(0) }; true }
                            else -> false
                        }
                    }
                    Key.MoveEnd -> {
                        when {
                            // With an empty group the cursor becomes -1 while the scroll target is
                            // clamped to 0. In the info card the last page is (size - 1) / 10, so
                            // 23 programmes give page 2; with no programmes, -1 / 10 truncates to
                            // 0.
                            isPanelOpen -> { focusedIndex = filteredChannels.size - 1; scope.launch { channelListState.animateScrollToItem((filteredChannels.size - 1).coerceAtLeast(0)) }; true }
                            isInfoVisible -> { epgPageIndex = (epgPrograms.size - 1) / 10; scope.launch { epgListState.animateScrollToItem(epgPageIndex * 10) }; true }
                            else -> false
                        }
                    }
                    Key.PageUp -> {
                        when {
                            // PageUp steps back one guide page, but only while the info card is
                            // open and not already on the first page.
                            isInfoVisible && epgPageIndex > 0 -> { epgPageIndex--; scope.launch { epgListState.animateScrollToItem(epgPageIndex * 10) }; true }
                            else -> false
                        }
                    }
                    Key.PageDown -> {
                        when {
                            // PageDown is allowed only while the next page would start inside the
                            // list: with 20 programmes on page 1, (1 + 1) * 10 = 20 is not below
                            // 20, so the key is left unhandled.
                            isInfoVisible && (epgPageIndex + 1) * 10 < epgPrograms.size -> { epgPageIndex++; scope.launch { epgListState.animateScrollToItem(epgPageIndex * 10) }; true }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
    ) {

        // =====================================================================
        // 📺 ВИДЕОПЛЕЕР
        // =====================================================================
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // Publishing the view lets playUrl drive it from later calls; the factory runs
                    // once, so the same VideoView is reused for every channel.
                    videoViewRef = this
                    setOnPreparedListener { mp -> mp.isLooping = false; start() }
                    // On a playback error any earlier retry is dropped and a new one is scheduled
                    // for whatever channel is current when it fires.
                    setOnErrorListener { _, _, _ ->
                        // Отменяем предыдущую попытку перед запуском новой
                        playJob?.cancel()
                        // Повторная попытка воспроизведения текущего канала
                        playJob = scope.launch {
                            // The retry waits 8000 ms before restarting the current channel's
                            // stream through playUrl.
                            delay(8000)
                            currentChannel?.let { playUrl(it.url) }
                        }
                        // Returning true tells VideoView that the error has been handled here.
                        true
                    }
                    // Воспроизводим pending URL если плейер ещё не был готов
                    pendingStreamUrl?.let { url -> setVideoURI(Uri.parse(url)); start(); pendingStreamUrl = null }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // =====================================================================
        // 🏛️ МИНИ-ОВЕРЛЕЙ НАД ПЛЕЕРОМ (название канала)
        // =====================================================================
        AnimatedVisibility(
            visible = isVideoVisible && currentChannel != null && !isInfoVisible && !isPanelOpen,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(300)),
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
                // The banner appears only during the 300 ms window after a switch and only with no
                // panel or info card open; the number is selectedIndex + 1, the position in the
                // full list.
                val ch = currentChannel ?: return@AnimatedVisibility
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Номер + лого + название
                    Text("${selectedIndex + 1}", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.width(28.dp))
                    // A null or blank logo shows a grey placeholder tile with a TV glyph instead
                    // of an image.
                    if (!ch.logo.isNullOrBlank()) {
                        AsyncImage(
                            model = ch.logo, contentDescription = ch.name,
                            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(4.dp))
                        )
                    } else {
                        Text("📺", fontSize = 15.sp, modifier = Modifier.size(22.dp).background(Color(0xff2A2A2A), RoundedCornerShape(4.dp)).wrapContentSize(Alignment.Center))
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = ch.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
        }

        // =====================================================================
        // ℹ️ ОКНО ИНФОРМАЦИИ (EPG) — по центру экрана, 2 колонки
        // =====================================================================
        AnimatedVisibility(
            visible = isInfoVisible,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
            modifier = Modifier.align(Alignment.Center)
        ) {
            // The info card shows the current channel's logo, name and group, then the current
            // page of the guide split into two columns of up to five entries.
            Card(
                modifier = Modifier.width(640.dp).padding(16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xEE000000))
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    // Шапка: иконка + название + группа канала
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The logo is loaded only when it is present and not blank; otherwise a
                        // grey tile is shown in its place.
                        if (currentChannel?.logo?.isNotBlank() == true) {
                            AsyncImage(model = currentChannel?.logo ?: "", contentDescription = null, modifier = Modifier.size(50.dp).clip(RoundedCornerShape(10.dp)))
                        } else {
                            Surface(modifier = Modifier.size(50.dp).clip(RoundedCornerShape(10.dp)), color = Color(0xFF2A2A2A)) {
                                Text("📺", fontSize = 24.sp, modifier = Modifier.wrapContentSize(Alignment.Center))
                            }
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(currentChannel?.name ?: "", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(currentChannel?.group ?: "", color = Color.Gray, fontSize = 14.sp)
                        }
                        // Closing the card from this button also resets the guide to its first
                        // page, as the key handlers do.
                        Button(
                            onClick = { isInfoVisible = false; epgPageIndex = 0 },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A2A)),
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.focusable()
                        ) { Text("✕ Закрыть", color = Color.White, fontSize = 13.sp) }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    Divider(color = Color(0xFF2A2A2A), thickness = 1.dp)
                    Spacer(modifier = Modifier.height(16.dp))

                    // Программы EPG — 2 колонки
                    if (epgPrograms.isEmpty()) {
                        Text("Информация о передачах отсутствует", color = Color.Gray, fontSize = 16.sp)
                    } else {
                        // The current time is read on each composition and passed to every row.
                        val now = System.currentTimeMillis()
                        // Pages hold ten entries. With 23 programmes, page 1 takes entries 10–19,
                        // the left column 10–14 and the right 15–19; page 2 takes 20–22, all in
                        // the left column, and the right column stays empty.
                        val pStart = epgPageIndex * 10
                        val pItems = epgPrograms.drop(pStart).take(10)
                        // Ceiling division: 23 programmes give (23 + 9) / 10 = 3 pages.
                        val pPageCount = (epgPrograms.size + 9) / 10

                        val leftCol = pItems.take(5)
                        val rightCol = pItems.drop(5)

                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Левая колонка
                            Column(modifier = Modifier.weight(1f)) {
                                // Each row gets its absolute position in the guide; the third
                                // argument is true only for the very first programme, index 0.
                                leftCol.forEachIndexed { idx, prog ->
                                    EPGProgramRow(prog, now, (pStart + idx) == 0, pStart + idx)
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            // Правая колонка
                            Column(modifier = Modifier.weight(1f)) {
                                rightCol.forEachIndexed { idx, prog ->
                                    EPGProgramRow(prog, now, (pStart + 5 + idx) == 0, pStart + 5 + idx)
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                        }

                        // Навигация пагинации
                        if (pPageCount > 1) {
                            Spacer(modifier = Modifier.height(16.dp))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                // The button is disabled on the first page, and its onClick
                                // repeats the bound check as well.
                                Button(
                                    onClick = { if (epgPageIndex > 0) { epgPageIndex--; scope.launch { epgListState.animateScrollToItem(epgPageIndex * 10) } } },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A1A1A)), shape = RoundedCornerShape(8.dp), enabled = epgPageIndex > 0,
                                    modifier = Modifier.focusable()
                                ) { Text("◀ Назад", color = if (epgPageIndex > 0) Color.LightGray else Color.DarkGray, fontSize = 13.sp) }

                                Text("${epgPageIndex + 1} / $pPageCount", color = Color.Gray, fontSize = 12.sp)

                                Button(
                                    onClick = { if (epgPageIndex < pPageCount - 1) { epgPageIndex++; scope.launch { epgListState.animateScrollToItem(epgPageIndex * 10) } } },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A1A1A)), shape = RoundedCornerShape(8.dp), enabled = epgPageIndex < pPageCount - 1,
                                    modifier = Modifier.focusable()
                                ) { Text("Вперёд ▶", color = if (epgPageIndex < pPageCount - 1) Color.LightGray else Color.DarkGray, fontSize = 13.sp) }
                            }
                        }
                    }
                }
            }
        }

        // =====================================================================
        // 🔧 КНОПКИ ПЕРЕКЛЮЧЕНИЯ КАНАЛОВ (слева)
        // =====================================================================
        AnimatedVisibility(
            visible = isOverlayVisible && !isPanelOpen && !isInfoVisible,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200)),
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            // ⟨ Каналы ⟩ вертикально
            Column(
                modifier = Modifier.padding(start = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The upper button steps to the previous channel and the lower one to the next,
                // both through the full list.
                Button(onClick = { previousChannel() }, modifier = Modifier.size(buttonSize).focusable(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A2A), contentColor = Color.White)) { Text("▼", fontSize = 18.sp) }
                Spacer(modifier = Modifier.height(10.dp))
                Button(onClick = { nextChannel() }, modifier = Modifier.size(buttonSize).focusable(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A2A), contentColor = Color.White)) { Text("▲", fontSize = 18.sp) }
            }
        }

        // =====================================================================
        // 🔧 КНОПКИ ПАНЕЛИ И ИНФОРМАЦИИ (справа)
        // =====================================================================
        AnimatedVisibility(
            visible = isOverlayVisible && !isPanelOpen && !isInfoVisible,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200)),
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // 📺 ℹ️
            Column(
                modifier = Modifier.padding(end = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Opening the panel also raises the overlay flag; while the panel is open the side
                // buttons stay hidden regardless.
                Button(onClick = { isPanelOpen = true; isOverlayVisible = true }, modifier = Modifier.size(buttonSize).focusable(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A2A), contentColor = Color.White)) { Text("📺", fontSize = 20.sp) }
                // Opening the info card hides the side buttons.
                Button(onClick = { isInfoVisible = true; isOverlayVisible = false }, modifier = Modifier.size(buttonSize).focusable(), shape = RoundedCornerShape(12.dp)) { Text("ℹ️", fontSize = 20.sp) }
            }
        }

        // ==========================================================================
// 📋 ПАНЕЛЬ ВЫБОРА ГРУПП И КАНАЛОВ (справа)
// ==========================================================================
        AnimatedVisibility(
            visible = isPanelOpen,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // The panel slides in from the right edge and has three parts: group chips, the
            // channel list for the selected group, and a pager row.
            Card(
                modifier = Modifier.width(panelWidth).fillMaxHeight().padding(10.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xEE151515))
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("📋 Выбор канала", color = Color.Red, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(14.dp))

                    Text("📂 Группы:", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    LazyRow(state = groupListState, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a chip changes selectedGroup, which recomputes filteredChannels
                        // through the remember keys and re-renders the list below.
                        itemsIndexed(groupNames) { _, group ->
                            Button(
                                onClick = { selectedGroup = group },
                                colors = ButtonDefaults.buttonColors(containerColor = if (selectedGroup == group) Color.White else Color(0xFF2A2A2A), contentColor = if (selectedGroup == group) Color.Black else Color.LightGray),
                                shape = RoundedCornerShape(22.dp),
                                modifier = Modifier.focusable()
                            ) {
                                Text(group, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))
                    Text("📺 Каналы:", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)

                    LazyColumn(state = channelListState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // absIndex maps a row back to the full list: under "Все" by equality, in
                        // other groups by the first channel with the same URL, so two entries
                        // sharing a URL both map to the earlier one.
                        itemsIndexed(filteredChannels) { index, channel ->
                            val absIndex = when (selectedGroup) { "Все" -> channels.indexOf(channel); else -> channels.indexOfFirst { it.url == channel.url } }
                            val isFocused = index == focusedIndex

                            // The cursor's background takes precedence over the highlight for the
                            // channel that is playing.
                            val channelBg = when {
                                isFocused -> { Color(0xFF1A1A1A) }
                                else -> {
                                    if (absIndex == selectedIndex && absIndex >= 0) {
                                        Color(0xFF1E1E1E)
                                    } else {
                                        Color.Transparent
                                    }
                                }
                            }

                            // Tapping plays the mapped channel and closes the panel; if absIndex
                            // is -1, playback is ignored by the range check but the panel still
                            // closes.
                            Card(
                                modifier = Modifier.fillMaxWidth().focusable(),
                                colors = CardDefaults.cardColors(containerColor = channelBg),
                                shape = RoundedCornerShape(14.dp),
                                onClick = { playChannelByRealIndex(absIndex); isPanelOpen = false }
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The number shown is the position in the full list, matching
                                    // the banner, not the row's position within the group.
                                    Text("${absIndex + 1}", color = Color(0xFFAAAAAA), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(34.dp))
                                    if (!channel.logo.isNullOrBlank()) {
                                        AsyncImage(model = channel.logo, contentDescription = channel.name, contentScale = ContentScale.Crop, modifier = Modifier.size(26.dp).clip(RoundedCornerShape(5.dp)))
                                    } else {
                                        Surface(modifier = Modifier.size(26.dp).clip(RoundedCornerShape(5.dp)), color = Color(0xFF2A2A2A)) {
                                            Text(text = "📺", fontSize = 12.sp, modifier = Modifier.wrapContentSize(Alignment.Center))
                                        }
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                    // The playing row and the focused row are drawn in white and
                                    // bold; other rows are grey and normal weight.
                                    Text(channel.name, color = if (absIndex == selectedIndex && absIndex >= 0) Color.White else if (isFocused) Color.White else Color.Gray, fontSize = 15.sp, fontWeight = if (absIndex == selectedIndex || isFocused) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    // Channel pages also hold ten entries: 25 channels give (25 + 9) / 10 = 3
                    // pages.
                    val pPageCount = (filteredChannels.size + 9) / 10

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The page buttons scroll the list to page * 10 and update the label, but
                        // they do not move focusedIndex.
                        Button(
                            onClick = { if (channelPageIndex > 0) { channelPageIndex--; scope.launch { channelListState.animateScrollToItem(channelPageIndex * 10) } } },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A1A1A)),
                            shape = RoundedCornerShape(10.dp),
                            enabled = channelPageIndex > 0,
                            modifier = Modifier.focusable()
                        ) { Text("◀", color = if (channelPageIndex > 0) Color.LightGray else Color.DarkGray, fontSize = 16.sp) }

                        Text("${channelPageIndex + 1} / $pPageCount", color = Color.Gray, fontSize = 13.sp)

                        Button(
                            onClick = { if (channelPageIndex < pPageCount - 1) { channelPageIndex++; scope.launch { channelListState.animateScrollToItem(channelPageIndex * 10) } } },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A1A1A)),
                            shape = RoundedCornerShape(10.dp),
                            enabled = channelPageIndex < pPageCount - 1,
                            modifier = Modifier.focusable()
                        ) { Text("▶", color = if (channelPageIndex < pPageCount - 1) Color.LightGray else Color.DarkGray, fontSize = 16.sp) }
                    }
                }
            }
        }

        // --- Сообщение об ошибке (если есть) ---
        val currentError = errorMessage
        // errorMessage is a delegated state property, so it is copied to a local value above to
        // allow the non-null smart cast. The card stays visible until playUrl clears the message
        // on the next play attempt.
        if (currentError != null) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF2D2D2D))
            ) {
                Text(
                    text = currentError,
                    color = Color.White,
                    modifier = Modifier.padding(20.dp, 12.dp)
                )
            }
        }
    }
}
