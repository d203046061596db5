/*
 * onCreate resolves the channel from the intent extras, sets the mpv-active flag and stops the
 * ExoPlayers. It then prepares mpv's config and cache folders and opens either the requested
 * archive programme or the live stream, while the full channel list loads in the background. Every
 * live switch, archive open and destroy increments switchGeneration, resets archiveSeek with it,
 * and hands the same number to the tasks queued on the mpv thread. Compose state is written on the
 * main thread and read by Screen and Sidebar, with the mpv playback-restart event marshalled back
 * through runOnUiThread. onDestroy destroys the view as the last queued mpv task and then shuts
 * the executor down.
 */
package com.zalnovik.app.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.zalnovik.app.R
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumFavoritesRepository
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository
import com.zalnovik.app.player.streamcore.ArchivePlayerControls
import com.zalnovik.app.player.streamcore.CategoryListItem
import com.zalnovik.app.player.streamcore.ContentDetails
import com.zalnovik.app.player.streamcore.ContentStream
import com.zalnovik.app.player.streamcore.EPGProgram
import com.zalnovik.app.player.streamcore.ErrorScreen
import com.zalnovik.app.player.streamcore.LiveTVPlayerControls
import com.zalnovik.app.player.streamcore.LoadingIndicator
import com.zalnovik.app.player.streamcore.ZapInfoV3
import `is`.xyz.mpv.MPVLib
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen premium player on mpv. Started for one channel (the extras below, as the caller's
 * catalogue holds it), optionally for one of its past programmes; the rest of the catalogue is
 * taken from the repository for zapping. mpv commands run on one worker thread, each guarded by
 * [switchGeneration] so a newer switch or a release cancels what is still queued.
 */
class PremiumOfficialMpvActivity : ComponentActivity() {
    var favoriteFocused = false
    /**
     * Set while a favorite toggle runs. Together with the sidebar's own busy state it refuses a
     * second press, and it is cleared in a finally block so a failed toggle cannot leave it stuck.
     */
    var favoriteBusy = false
    /**
     * Assigned by the sidebar's DisposableEffect so other code can move focus to the favorite
     * entry.
     */
    var requestFavoriteFocus: (() -> Unit)? = null
    /**
     * Starts as the single handed channel and is replaced by the full catalogue once that loads
     * and contains it.
     */
    var channels by mutableStateOf<List<PremiumChannel>>(emptyList())
    var currentIndex by mutableIntStateOf(0)
    /**
     * Incremented on every key other than back. The archive auto-hide effect is keyed on it, so
     * each press restarts the inactivity wait, and ArchivePlayerControls receives it as
     * focusRestoreTick.
     */
    var inputTick by mutableIntStateOf(0)
    /**
     * Read by tasks on the mpv executor thread before they call MPVLib, so once onDestroy sets it,
     * queued seeks and pause toggles skip mpv.
     */
    @Volatile var releasing = false
    @Volatile var userRequestedExit = false
    /**
     * A suspended playArchive compares its captured value against this one and drops its result
     * when a later switch or destroy has incremented it.
     */
    @Volatile var switchGeneration = 0L
    @Volatile var isClosing = false
    var player: OfficialMpvProbeView? = null
    var playing by mutableStateOf(false)
    /**
     * Non-null means archive mode. It chooses the archive controls, enables seeking and changes
     * what back and key presses do.
     */
    var archiveProgram by mutableStateOf<PremiumProgram?>(null)
    var loading by mutableStateOf(true)
    var positionMs by mutableLongStateOf(0L)
    internal val archiveSeek = ArchiveSeekState()
    /**
     * The pending merged seek target. The archive controls show it as liveOffset in place of
     * positionMs while it is set.
     */
    var desiredPosition by mutableStateOf<Long?>(null)
    var durationMs by mutableLongStateOf(0L)

    private var programs by mutableStateOf<List<PremiumProgram>>(emptyList())
    private var guideLoaded by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    private var controlsVisible by mutableStateOf(true)
    private var sidebarVisible by mutableStateOf(false)
    private var category by mutableStateOf<String?>(null)
    // The archive pick being opened; a retry opens it again rather than going live.
    private var archiveRequest: (suspend () -> Unit)? = null
    // Past guide days of the archive picks handed over; they no longer change.
    private val guideDays = ArchiveSessionCache()
    private val backGesture = PremiumBackGesture()
    /**
     * A single thread, so mpv commands run strictly in submission order. For example, the stop
     * queued at the start of playArchive always runs before the load it queues after resolving.
     */
    private val mpv = Executors.newSingleThreadExecutor()

    private val observer = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) {}
        override fun eventProperty(property: String, value: Long) {}
        override fun eventProperty(property: String, value: Boolean) {}
        override fun eventProperty(property: String, value: String) {}
        override fun eventProperty(property: String, value: Double) {}
        // The property callbacks are no-ops; only the playback-restart event is used. It arrives
        // off the main thread, so the Compose state is written through runOnUiThread.
        override fun event(eventId: Int) {
            if (eventId == MPVLib.MpvEvent.MPV_EVENT_PLAYBACK_RESTART) runOnUiThread {
                loading = false
                playing = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val channel = channelOf(intent)
        // Without a non-blank alias extra there is nothing to play. The activity finishes before
        // touching the playback owner or mpv.
        if (channel == null) {
            finish()
            return
        }
        channels = listOf(channel)
        // ExoPlayer and mpv never play together.
        PremiumPlaybackOwner.mpvActive = true
        PremiumPlaybackOwner.stopExoPlayers()

        val configDir = File(filesDir, "official_mpv_probe").apply { mkdirs() }
        // The certificate file is copied from assets into the config directory on every start,
        // overwriting any earlier copy.
        assets.open("official_mpv_probe/cacert.pem").use { input ->
            File(configDir, "cacert.pem").outputStream().use { output -> input.copyTo(output) }
        }
        val cache = File(cacheDir, "official_mpv_probe").apply { mkdirs() }
        val view = LayoutInflater.from(this).inflate(R.layout.activity_official_mpv_probe, null)
        val mpvView = view.findViewById<OfficialMpvProbeView>(R.id.mpv_probe_view)!!
        // View state saving is turned off for the mpv view.
        mpvView.isSaveEnabled = false
        MPVLib.addObserver(observer)
        mpvView.initialize(configDir.path, cache.path)
        player = mpvView

        setContent { Screen(view) }

        val archiveStart = intent.getLongExtra(EXTRA_ARCHIVE_START, 0L)
        val archiveDate = intent.getStringExtra(EXTRA_ARCHIVE_DATE)
        // The archive path is taken only when both extras are present. A start of 0 or a missing
        // date plays live instead.
        if (archiveStart > 0L && archiveDate != null) {
            archiveRequest = {
                val day = try {
                    // Past days come from guideDays first; only a miss goes to the network, and
                    // the loaded day is then cached. A load failure becomes an empty day, so no
                    // programme matches and playArchive(null) shows the archive-unavailable error
                    // instead of falling back to live.
                    guideDays.get(channel.alias, archiveDate)
                        ?: loadGuideDay(channel.alias, archiveDate, false).also { guideDays.put(channel.alias, archiveDate, it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    emptyList()
                }
                val program = day.firstOrNull { it.startTimeMs == archiveStart }
                playArchive(program)
            }
            lifecycleScope.launch { archiveRequest?.invoke() }
        } else {
            // On the first start nothing is playing yet, so the file is loaded directly, without
            // the settle delay or a stop.
            playChannel(0, first = true)
        }
        lifecycleScope.launch { pollPlayback() }
        lifecycleScope.launch {
            // The rest of the catalogue, for zapping; the handed channel plays on without it.
            val loaded = try {
                PremiumTvRepository.loadChannels().channels
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            // The full list is adopted only if it contains the handed alias and channels still
            // holds just that one channel. currentIndex moves to the alias's position so zapping
            // continues from there. Otherwise channel up and down replay the single channel,
            // because (0 - 1 + 1) % 1 and (0 + 1) % 1 are both 0.
            val index = loaded.indexOfFirst { it.alias == channel.alias }
            if (index >= 0 && channels.size == 1) {
                channels = loaded
                currentIndex = index
            }
        }
    }

    private fun playChannel(index: Int, first: Boolean = false) {
        // An out-of-range index is ignored, and no state changes.
        val channel = channels.getOrNull(index) ?: return
        currentIndex = index
        // Clearing archiveRequest makes a later retry replay live rather than the earlier archive
        // pick.
        archiveRequest = null
        archiveProgram = null
        errorMessage = null
        loading = true
        playing = false
        val generation = ++switchGeneration
        archiveSeek.reset(generation)
        val url = channel.playableUrl
        // A blank URL shows the error at once but still queues a stop, so whatever mpv was playing
        // ends too.
        if (url.isBlank()) {
            loading = false
            errorMessage = "Канал недоступен"
            mpv.execute { PendingStop(this, generation).run() }
        } else if (first) {
            mpv.execute { PendingFileLoad(this, generation, url).run() }
        } else {
            // Later switches wait in LiveSwitchPolicy.settle before queuing the stop-and-load. Any
            // switch during that wait has already incremented switchGeneration, so the older task
            // carries an outdated number.
            lifecycleScope.launch {
                LiveSwitchPolicy.settle()
                mpv.execute { PendingStopAndLoad(this@PremiumOfficialMpvActivity, generation, url).run() }
            }
        }
        // The previous channel's guide is cleared before the new one loads, so the banner and
        // selector never show the wrong channel's programmes.
        guideLoaded = false
        programs = emptyList()
        lifecycleScope.launch { loadGuide(channel.alias, false) }
    }

    /**
     * Plays one past programme of the current channel, and only its exact recording: the live
     * stream is stopped, never played in its place.
     */
    private suspend fun playArchive(selected: PremiumProgram?) {
        val channel = channels.getOrNull(currentIndex) ?: return
        val generation = ++switchGeneration
        archiveSeek.reset(generation)
        archiveProgram = selected
        errorMessage = null
        loading = true
        playing = false
        // The stop is queued before the slow resolution below, and the spinner is shown meanwhile.
        mpv.execute { PendingStop(this, generation).run() }
        // A load is built only when the catch-up window is open and the exact recording resolves.
        // Its URL must also pass validResolvedDvr against the channel's live and proxy URLs.
        // Finally, probing the URL on the IO dispatcher must not report it as live or its time as
        // mismatched; a null answer to either question is accepted.
        val load = if (selected == null) null else try {
            val exact = if (archiveOpen(channel, selected)) PremiumTvRepository.resolveExactArchive(channel, selected) else null
            val url = exact?.let { PremiumTvRepository.archivePlaybackUrl(channel, it) }
            ResolvedLoad(generation, channel.alias, url.orEmpty(), selected, exact).takeIf {
                validResolvedDvr(channel.alias, selected, exact, url, listOfNotNull(channel.url, channel.proxyUrl)) &&
                    withContext(Dispatchers.IO) { inspectSelectedProof(it.url, selected) }.let { proof ->
                        proof.looksLive != true && proof.selectedTimeMatches != false
                    }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // A switch or destroy during the suspended resolution has incremented switchGeneration, so
        // this result is dropped without touching any state.
        if (generation != switchGeneration) return
        if (load == null) {
            loading = false
            errorMessage = "Архив этой передачи недоступен"
            return
        }
        PremiumTvRepository.logDvrProgram(load.exact!!)
        // The load carries the generation captured at the start, so a switch that happens after
        // this point can still cancel it on the mpv thread.
        mpv.execute { PendingFileLoad(this, load.generation, load.url).run() }
    }

    /** Catch-up is open for an ended programme of an archive channel, from a day inside its archive depth. */
    private fun archiveOpen(channel: PremiumChannel, program: PremiumProgram): Boolean =
        channel.archive && channel.archiveDays > 0 &&
            program.epgDay in archiveDateList(LocalDate.now(), channel.archiveDays) && archivePlayable(program)

    /** Today's programmes of [alias], for the selector and the zap banner. */
    suspend fun loadGuide(alias: String, force: Boolean) {
        val day = try {
            // Always today's date string from LocalDate, whatever programme is playing.
            loadGuideDay(alias, LocalDate.now().toString(), force)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // Dropped if the user zapped to another channel while it loaded.
        if (channels.getOrNull(currentIndex)?.alias != alias) return
        // A failed load keeps the previous programmes but marks the guide as not loaded. An empty
        // day clears the programmes and also shows the no-EPG text.
        if (day != null) programs = day.sortedWith(StartTimeComparator())
        guideLoaded = day != null && day.isNotEmpty()
    }

    /** Archive seeks are merged: only the last target of a burst reaches mpv, 300 ms after it. */
    private fun seekTo(target: Long) {
        // Ignored in live mode and while a load is in progress.
        if (archiveProgram == null || loading) return
        if (!archiveSeek.request(target, durationMs, SystemClock.elapsedRealtime())) return
        // The controls show the merged target straight away, before mpv has moved.
        desiredPosition = archiveSeek.target(positionMs)
        lifecycleScope.launch {
            delay(300)
            // Each request launches its own 300 ms wait; archiveSeek.take decides whether this
            // wait yields a command.
            archiveSeek.take(SystemClock.elapsedRealtime())?.let { command ->
                mpv.execute {
                    // Checked again on the mpv thread, because a release or a newer switch may
                    // have happened while the command was queued.
                    if (!releasing && archiveSeek.accepts(command)) {
                        // mpv takes seconds, so the target is divided by 1000; for example, 90_000
                        // ms becomes "90.0" with an absolute seek.
                        MPVLib.command(arrayOf("seek", (command.target / 1000.0).toString(), "absolute"))
                    }
                }
            }
        }
    }

    private fun back() {
        // The action depends on archive mode, selector and controls visibility, and whether
        // anything is playing or loading.
        when (premiumBackAction(archiveProgram != null, sidebarVisible, controlsVisible, playing || loading)) {
            PremiumBackAction.CLOSE_SELECTOR -> sidebarVisible = false
            // Leaves the archive for the live stream of the same channel and opens the selector
            // over it.
            PremiumBackAction.RETURN_TO_MENU -> {
                playChannel(currentIndex)
                sidebarVisible = true
            }
            PremiumBackAction.EXIT -> exit()
            PremiumBackAction.HIDE_CONTROLS -> controlsVisible = false
            PremiumBackAction.SHOW_SELECTOR -> sidebarVisible = true
        }
    }

    private fun exit() {
        // Set before finish, so an exit the user asked for can be told apart from other ways the
        // activity closes.
        userRequestedExit = true
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is only recorded on key down; the action is decided on key up, and the key is
        // consumed so the system does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backGesture.down()
            return true
        }
        inputTick += 1
        // Parsed as (live and no selector) or archiveWakeInput(...). In live mode without the
        // selector, any key shows the controls; otherwise archiveWakeInput decides.
        if (archiveProgram == null && !sidebarVisible || archiveWakeInput(archiveProgram != null, sidebarVisible, controlsVisible, true)) {
            controlsVisible = true
        }
        when (keyCode) {
            // Wraps around: with 5 channels at index 0, channel up gives (0 - 1 + 5) % 5 = 4, the
            // last channel.
            KeyEvent.KEYCODE_CHANNEL_UP -> playChannel((currentIndex - 1 + channels.size) % channels.size)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> playChannel((currentIndex + 1) % channels.size)
            // Steps of one minute from archiveSeek.target(positionMs), the same value shown as
            // desiredPosition. In live mode seekTo returns at once.
            KeyEvent.KEYCODE_MEDIA_REWIND -> seekTo(archiveSeek.target(positionMs) - 60_000L)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekTo(archiveSeek.target(positionMs) + 60_000L)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A cancelled key-up is passed on, so backGesture can refuse to trigger the back
            // action.
            if (backGesture.up(event.isCanceled)) back()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    @Composable
    private fun Screen(mpvView: android.view.View) {
        val channel = channels.getOrNull(currentIndex)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Hosts the inflated mpv layout inside Compose under all the overlays.
            AndroidView(factory = { mpvView }, modifier = Modifier.fillMaxSize())
            // Restarts on every archive change, visibility change or key press, so the archive
            // controls hide only after a full inactivity wait with no input. Live controls are not
            // hidden by this effect.
            LaunchedEffect(archiveProgram, controlsVisible, inputTick) {
                if (archiveProgram != null && controlsVisible) awaitArchiveInactivity { controlsVisible = false }
            }
            // Retry reruns the stored archive request if one is set, otherwise it replays the
            // current channel live.
            errorMessage?.let { message ->
                ErrorScreen(
                    message = message,
                    onRetry = { archiveRequest?.let { lifecycleScope.launch { it() } } ?: playChannel(currentIndex) },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.85f)),
                )
            }
            // The spinner gives way to the error screen when both would show.
            if (loading && errorMessage == null) LoadingIndicator(Modifier.align(Alignment.Center))
            // Captures playing before flipping it: while playing, pause=true is sent to mpv. The
            // flag flips immediately instead of waiting for mpv to confirm.
            val playPause = {
                val pause = playing
                mpv.execute { if (!releasing) MPVLib.setPropertyBoolean("pause", pause) }
                playing = !playing
            }
            val archive = archiveProgram
            // Live controls are always composed and receive controlsVisible themselves; archive
            // controls are composed only while visible.
            if (archive == null) {
                LiveTVPlayerControls(
                    content = ContentDetails(channel?.name.orEmpty()),
                    isPlaying = playing,
                    onPlayPause = playPause,
                    onNavigateBack = ::exit,
                    onChannelsClick = { sidebarVisible = true },
                    isChannelSidebarVisible = sidebarVisible,
                    controlsVisible = controlsVisible,
                    channelIndex = currentIndex,
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (controlsVisible) {
                ArchivePlayerControls(
                    title = channel?.name.orEmpty(),
                    subtitle = safeArchiveTitle(archive.title),
                    isPlaying = playing,
                    position = positionMs,
                    duration = durationMs,
                    liveOffset = desiredPosition ?: positionMs,
                    onPlayPause = playPause,
                    onSeek = ::seekTo,
                    onNavigateBack = ::exit,
                    onGoLive = { playChannel(currentIndex) },
                    focusRestoreTick = inputTick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The zap banner: after each switch to live, for four seconds, with what is on and next.
            var zap by remember { mutableStateOf(false) }
            // Keyed on the channel index and the archive pick, so each zap or return to live
            // restarts the four-second timer. In archive mode the banner is set false at once.
            LaunchedEffect(currentIndex, archive) {
                zap = archive == null
                delay(4_000)
                zap = false
            }
            val now = System.currentTimeMillis()
            // Current and next programmes are picked from today's guide at recomposition time;
            // with no guide, the banner gets nulls.
            val current = programs.firstOrNull { it.isNow(now) }
            ZapInfoV3(
                visible = zap && !sidebarVisible && errorMessage == null,
                stream = channel?.let { ContentStream(it.alias, it.name, it.logoUrl, currentIndex + 1, it.category) },
                program = current?.let(::epgProgram),
                nextProgram = programs.firstOrNull { it.isFuture(now) }?.let(::epgProgram),
            )
            if (sidebarVisible && channel != null) Sidebar(channel)
        }
    }

    @Composable
    private fun Sidebar(channel: PremiumChannel) {
        // Null means the favorite state is unknown, and the entry reads as unavailable.
        val favorite = remember { mutableStateOf<Boolean?>(null) }
        val favoriteError = remember { mutableStateOf(false) }
        // Filled by the session poller. The favorite state reloads whenever it changes.
        val session = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so the poller runs once for as long as the sidebar is shown.
        LaunchedEffect(Unit) { FullscreenSessionPoller(session).run() }
        // Reloads the favorite state when the channel or the session changes.
        LaunchedEffect(channel.alias, session.value) { FavoriteStateLoader(channel.alias, favorite, favoriteError).run() }
        DisposableEffect(Unit) {
            // Exposes focus on the favorite entry to the activity while the sidebar is composed.
            requestFavoriteFocus = { focus.requestFocus() }
            FavoriteDisposeEffect(this@PremiumOfficialMpvActivity)
        }
        val toggle: () -> Unit = toggle@{
            val requested = readFullscreenSession(session)
            // Refused while any toggle is running or before the poller has supplied a session.
            if (favoriteBusy || busy.value || requested.isEmpty()) return@toggle
            favoriteBusy = true
            writeBusy(busy, true)
            // The value to request is favorite.value != true, so an unknown state is treated as
            // not yet a favorite and adds it.
            val worker = FavoriteToggleWorker(favorite.value != true, channel.alias, requested, this, favorite, favoriteError, session, busy)
            lifecycleScope.launch {
                try { worker.run() } finally { favoriteBusy = false }
            }
        }
        Column(Modifier.fillMaxHeight().width(360.dp).background(Color.Black.copy(alpha = 0.9f)).padding(16.dp)) {
            Text(
                when (favorite.value) { true -> "★ В избранном"; false -> "☆ В избранное"; null -> "Избранное недоступно" },
                color = if (favoriteError.value) Color.Red else Color.White,
                modifier = Modifier.focusRequester(focus)
                    .onFocusChanged { favoriteFocused = it.isFocused }
                    .onKeyEvent(FavoriteKeyHandler(sidebarVisible, toggle))
                    .focusable()
                    .clickable(onClick = toggle)
                    .padding(8.dp),
            )
            val allLabel = stringResource(R.string.sc_player_all)
            // The first entry is the all label, followed by each trimmed, non-empty category once,
            // in channel order.
            val categories = remember(channels) { listOf(allLabel) + channels.map { it.category.trim() }.filter { it.isNotEmpty() }.distinct() }
            LazyColumn(Modifier.weight(1f)) {
                // Shown only when there are at least two real categories besides the all label.
                // For example, [all, News] has size 2 and is hidden.
                if (categories.size > 2) items(categories.size, key = { "category|${categories[it]}" }) { index ->
                    CategoryListItem(index, categories, category, allLabel, null) { category = it }
                }
                // A null category shows every channel. Matching ignores case and the channel
                // category's surrounding spaces.
                val shown = channels.withIndex().filter { category == null || it.value.category.trim().equals(category, ignoreCase = true) }
                // withIndex keeps each channel's position in the full list, so a click plays the
                // right channel even when the list is filtered.
                items(shown, key = { "channel|${it.value.alias}" }) { (index, item) ->
                    Text(
                        item.name,
                        color = if (index == currentIndex) Color.Cyan else Color.White,
                        modifier = Modifier.fillMaxWidth().clickable { sidebarVisible = false; playChannel(index) }.padding(8.dp),
                    )
                }
                // Programmes that are not open for catch-up are drawn grey and cannot be clicked.
                items(programs, key = { "program|${it.identityKey}" }) { program ->
                    val open = archiveOpen(channel, program)
                    // Start times are formatted in the device's time zone.
                    val time = Instant.ofEpochMilli(program.startTimeMs).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
                    Text(
                        "$time ${safeArchiveTitle(program.title)}",
                        color = if (open) Color.White else Color.Gray,
                        modifier = Modifier.fillMaxWidth().clickable(enabled = open) {
                            sidebarVisible = false
                            // archiveRequest is set before launching, so the error screen's retry
                            // reopens this programme rather than going live.
                            archiveRequest = { playArchive(program) }
                            lifecycleScope.launch { playArchive(program) }
                        }.padding(8.dp),
                    )
                }
            }
            // Shown for a failed, empty or not yet finished guide load.
            if (!guideLoaded) Text(stringResource(R.string.sc_player_channels_no_epg_available), color = Color.Gray)
            TextButton(onClick = { sidebarVisible = false }) { Text("Закрыть") }
        }
    }

    /**
     * The id falls back to identityKey when the provider has none. Times are passed as ISO-8601
     * UTC instants.
     */
    private fun epgProgram(program: PremiumProgram) = EPGProgram(
        id = program.providerEventId ?: program.identityKey,
        title = safeArchiveTitle(program.title),
        startTime = Instant.ofEpochMilli(program.startTimeMs).toString(),
        endTime = Instant.ofEpochMilli(program.endTimeMs).toString(),
    )

    override fun onDestroy() {
        // releasing is set first, so queued mpv tasks that check it skip their MPVLib calls. The
        // generation increment with release=true also invalidates pending seeks.
        isClosing = true
        releasing = true
        archiveSeek.reset(++switchGeneration, release = true)
        MPVLib.removeObserver(observer)
        val view = player
        // Cleared before the destroy task is queued, so nothing on the main thread reaches the
        // view afterwards.
        player = null
        mpv.execute { view?.destroy() }
        // The destroy task was queued last, so it runs after everything already submitted;
        // shutdown still lets that queued work finish but accepts no new tasks.
        mpv.shutdown()
        PremiumPlaybackOwner.mpvActive = false
        super.onDestroy()
    }

    companion object {
        /**
         * Extra keys read by channelOf and onCreate and written by intent().
         */
        const val EXTRA_ALIAS = "alias"
        const val EXTRA_NAME = "name"
        const val EXTRA_URL = "url"
        const val EXTRA_PROXY_URL = "proxy_url"
        const val EXTRA_ARCHIVE = "archive"
        const val EXTRA_ARCHIVE_DAYS = "archive_days"
        const val EXTRA_ARCHIVE_START = "archive_start"
        const val EXTRA_ARCHIVE_DATE = "archive_date"

        /** The intent that plays [channel], or [program] of it from the archive. */
        fun intent(context: Context, channel: PremiumChannel, program: PremiumProgram? = null): Intent =
            Intent(context, PremiumOfficialMpvActivity::class.java)
                .putExtra(EXTRA_ALIAS, channel.alias)
                .putExtra(EXTRA_NAME, channel.name)
                .putExtra(EXTRA_URL, channel.url)
                .putExtra(EXTRA_PROXY_URL, channel.proxyUrl)
                .putExtra(EXTRA_ARCHIVE, channel.archive)
                .putExtra(EXTRA_ARCHIVE_DAYS, channel.archiveDays)
                .apply {
                    // Archive extras are added only for a programme. The date is its epgDay, or
                    // else its start date in the device's time zone.
                    if (program != null) {
                        putExtra(EXTRA_ARCHIVE_START, program.startTimeMs)
                        putExtra(EXTRA_ARCHIVE_DATE, program.epgDay ?: Instant.ofEpochMilli(program.startTimeMs).atZone(ZoneId.systemDefault()).toLocalDate().toString())
                    }
                }

        private fun channelOf(intent: Intent): PremiumChannel? {
            // A missing or blank alias gives null, and onCreate finishes.
            val alias = intent.getStringExtra(EXTRA_ALIAS)?.takeIf { it.isNotBlank() } ?: return null
            // The repository's cached channel is preferred. The fallback is built from the extras,
            // with an empty category and no logo.
            return PremiumTvRepository.cachedChannel(alias) ?: PremiumChannel(
                name = intent.getStringExtra(EXTRA_NAME) ?: alias,
                alias = alias,
                category = "",
                sort = 0,
                isSd = false,
                isHd = false,
                isOriginal = false,
                archive = intent.getBooleanExtra(EXTRA_ARCHIVE, false),
                archiveDays = intent.getIntExtra(EXTRA_ARCHIVE_DAYS, 0),
                logoUrl = null,
                sound51 = false,
                url = intent.getStringExtra(EXTRA_URL).orEmpty(),
                proxyUrl = intent.getStringExtra(EXTRA_PROXY_URL),
            )
        }

        /**
         * Small helpers the favorite workers use to write and read the sidebar's Compose state.
         */
        fun writeFavorite(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
        fun writeError(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun readFullscreenSession(state: MutableState<String>): String = state.value
        fun writeFullscreenSession(state: MutableState<String>, value: String?) { state.value = value.orEmpty() }
    }
}
