/*
 * Runs a full-screen premium TV player. The outer composable resolves the alias to a channel from
 * the catalog, showing a spinner while it loads and a retry/back pair if that fails, then hands
 * over to the inner player composable. The inner composable owns one ExoPlayer and a set of
 * MutableState holders, which are passed to the top-level functions here so those functions can
 * read and write them. Playback always goes through play, reached directly for live, through
 * onWatchLive, or through watchInline for picks from the guide or the catalog. onWatchLive and the
 * archive branch of watchInline bump a shared operation counter, so delayed work started for an
 * older request can tell it was superseded. Under the 16:9 video, one LazyColumn shows the channel
 * list, an audio or subtitle track list, or the inline guide, chosen by a string key in menuState.
 */
package com.zalnovik.app.ui.screens

import android.app.Activity
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository
import com.zalnovik.app.data.premium.premiumCatalogError
import com.zalnovik.app.player.PremiumPlaybackOwner
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Callers capture this value when they start an operation and compare it with a fresh read later.
 * A mismatch means onWatchLive or an archive pick has bumped the counter since then.
 */
internal fun operationOf(operationState: MutableIntState): Int = operationState.intValue

internal fun setLoading(loadingState: MutableState<Boolean>, value: Boolean) { loadingState.value = value }

internal fun setError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

internal fun setTracks(tracksState: MutableState<Tracks>, value: Tracks) { tracksState.value = value }

/** Starts one stream (live when archive is null) and closes the menus; the 12 s checkpoint is kept for this operation only. */
internal fun play(
    diagnostics: MobilePremiumPlaybackDiagnostics,
    player: ExoPlayer,
    scope: CoroutineScope,
    controlsState: MutableState<Boolean>,
    scrubState: MutableState<Float?>,
    archiveState: MutableState<PremiumProgram?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    channelState: MutableState<PremiumChannel>,
    operationState: MutableIntState,
    menuState: MutableState<String?>,
    overlayState: MutableState<MobilePlayerOverlayState?>,
    url: String,
    archive: PremiumProgram?,
) {
    // play never bumps the counter itself; it keeps whatever generation its caller set. For
    // example, with 3 captured, a channel switch at 5 s makes the counter 4, so the 12 s
    // checkpoint for generation 3 is skipped.
    val generation = operationOf(operationState)
    // A null archive marks live playback; the top bar's title and its return-to-live button read
    // this value.
    archiveState.value = archive
    // A drag value left over from the previous stream would otherwise be fed to the new stream's
    // slider and seek.
    scrubState.value = null
    menuState.value = null
    overlayState.value = null
    // Controls are forced visible so the user sees the new stream's title and buttons.
    controlsState.value = true
    setError(errorState, null)
    setLoading(loadingState, true)
    // Records the channel current at call time and whether this start is an archive, before the
    // new media item is set.
    diagnostics.start(channelState.value, archive != null)
    // setMediaItem replaces whatever item was loaded; prepare plus playWhenReady makes playback
    // begin once enough is buffered.
    player.setMediaItem(MediaItem.fromUri(url))
    player.prepare()
    player.playWhenReady = true
    // The coroutine runs in the composition's scope, so leaving the screen cancels the pending
    // checkpoint.
    scope.launch {
        delay(12_000)
        if (generation == operationOf(operationState)) diagnostics.snapshot(player.playbackState, player.isPlaying)
    }
}

/** A pick from the inline guide: LIVE goes back on air, ARCHIVE opens the exact recording, NONE does nothing. */
internal fun watchInline(
    scope: CoroutineScope,
    channelState: MutableState<PremiumChannel>,
    archiveState: MutableState<PremiumProgram?>,
    diagnostics: MobilePremiumPlaybackDiagnostics,
    operationState: MutableIntState,
    player: ExoPlayer,
    controlsState: MutableState<Boolean>,
    scrubState: MutableState<Float?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    menuState: MutableState<String?>,
    overlayState: MutableState<MobilePlayerOverlayState?>,
    archiveOpeningState: MutableState<Boolean>,
    inlineGuide: MobileInlineGuideState,
    program: PremiumProgram,
    action: MobileProgramAction,
) {
    // A guide left over from another channel cannot start playback on this one.
    if (inlineGuide.alias != channelState.value.alias) return
    // LIVE is delegated to onWatchLive, which bumps the generation itself and restarts the current
    // channel's live URL.
    when (action) {
        MobileProgramAction.LIVE -> onWatchLive(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, archiveOpeningState)
        MobileProgramAction.ARCHIVE -> {
            // The counter is bumped before anything is launched, so an earlier archive load or
            // checkpoint that is still pending already sees a mismatch.
            val generation = operationState.intValue + 1
            operationState.intValue = generation
            // This flag marks an archive lookup in flight; onWatchLive clears it if the user goes
            // back on air first.
            archiveOpeningState.value = true
            // Stopping here keeps the old stream from playing on behind the spinner while the
            // archive address is being resolved.
            player.stop()
            setError(errorState, null)
            setLoading(loadingState, true)
            scope.launch {
                try {
                    // playExactArchive receives the captured generation along with all the screen
                    // state, and it is handed the same scope to start playback in.
                    playExactArchive(channelState.value, program, generation, operationState, diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, menuState, overlayState)
                } finally {
                    // finally runs on success, failure and cancellation alike. Only the newest
                    // operation clears the flag: if archive A runs as generation 5 and archive B
                    // as 6, A finishing late sees 5 ≠ 6 and leaves B's flag set.
                    if (generation == operationOf(operationState)) archiveOpeningState.value = false
                }
            }
        }
        // NONE is for programmes the guide marks as neither live nor watchable from the archive.
        MobileProgramAction.NONE -> Unit
    }
}

/**
 * Resolves the alias to a channel, then composes the player for it. Bumping retry restarts the
 * load.
 */
@Composable
fun MobilePremiumPlayerScreen(navController: NavController, alias: String) {
    // The catalog's guide leaves its archive pick on its own entry, which is the previous one here.
    val handoff = navController.previousBackStackEntry?.savedStateHandle
    // remove both reads and clears the entry, so the pick is consumed once. Being remembered, it
    // is read only on first composition. Both values are null when there is no previous entry.
    val archiveStart = remember { handoff?.remove<Long>("mobileArchiveStart") }
    val archiveDate = remember { handoff?.remove<String>("mobileArchiveDate") }
    var channel by remember { mutableStateOf<PremiumChannel?>(null) }
    var channels by remember { mutableStateOf<List<PremiumChannel>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Serves only as a LaunchedEffect key; incrementing it reruns the load.
    var retry by remember { mutableIntStateOf(0) }
    // Back always pops this screen, even while the catalog is still loading.
    BackHandler { navController.popBackStack() }

    LaunchedEffect(alias, retry) {
        // Clearing the error while channel is still null brings back the spinner during a retry.
        loadError = null
        try {
            // The catalog's own result is reused; only a cold start asks the bridge.
            channels = PremiumTvRepository.loadChannels().channels
            channel = channels.firstOrNull { it.alias == alias }
            // An empty catalog and an alias missing from it both end in the same unavailable
            // message.
            if (channel == null) loadError = "Канал недоступен"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = premiumCatalogError(e).message
        }
    }

    MobilePremiumDesign {
        Box(Modifier.fillMaxSize().background(IptvBlack), contentAlignment = Alignment.Center) {
            // A local copy lets the null check smart-cast, which the delegated var does not allow.
            val loaded = channel
            when {
                loaded != null -> MobilePremiumPlayer(navController, loaded, channels, archiveStart, archiveDate)
                loadError != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(loadError ?: "", color = Color.White, modifier = Modifier.padding(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The first button retries by bumping the effect key; the second leaves
                        // the screen.
                        TextButton(onClick = { retry++ }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-479855863`)
                        TextButton(onClick = { navController.popBackStack() }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$343119986`)
                    }
                }
                else -> CircularProgressIndicator(color = IptvGold)
            }
        }
    }
}

/**
 * Owns the player, its lifecycle hooks, the once-per-second position clock and the video, menu and
 * guide layout for the chosen channel. Switching channel replaces the value in channelState rather
 * than recomposing with a new initial value.
 */
@OptIn(UnstableApi::class)
@Composable
private fun MobilePremiumPlayer(navController: NavController, initial: PremiumChannel, channels: List<PremiumChannel>, archiveStart: Long?, archiveDate: String?) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val channelState = remember { mutableStateOf(initial) }
    val archiveState = remember { mutableStateOf<PremiumProgram?>(null) }
    // The generation counter shared by play, watchInline and onWatchLive.
    val operationState = remember { mutableIntStateOf(0) }
    val controlsState = remember { mutableStateOf(true) }
    val scrubState = remember { mutableStateOf<Float?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    // null shows the inline guide; the string keys select the channel list or a track list.
    val menuState = remember { mutableStateOf<String?>(null) }
    val overlayState = remember { mutableStateOf<MobilePlayerOverlayState?>(null) }
    val archiveOpeningState = remember { mutableStateOf(false) }
    val tracksState = remember { mutableStateOf(Tracks.EMPTY) }
    var moreOpen by remember { mutableStateOf(false) }
    // Refreshed each second by the polling loop and passed to the guide for its time-based
    // display.
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    val diagnostics = remember { MobilePremiumPlaybackDiagnostics() }
    // Every guide day load goes through this cache, keyed by alias and date string.
    val dayCache = remember { MobileInlineDayCache { a, d -> PremiumTvRepository.loadEpgDay(a, d) } }
    // Remembered, so exactly one player exists for this composition; it is registered and
    // unregistered with PremiumPlaybackOwner in the effect below.
    val player = remember {
        ExoPlayer.Builder(context, MobilePremiumAudioRenderersFactory(context)).build()
    }
    val channel = channelState.value
    // Rebuilt whenever the alias changes, starting on today's date, so a guide for the old channel
    // is replaced rather than reused.
    val inlineGuide = remember(channel.alias) { MobileInlineGuideState(channel.alias, LocalDate.now()) }
    // Bundles the state needed by watchInline; it is invoked as onWatch(program, action) by the
    // guide and the catalog handoff.
    val onWatch = WatchInlineReference(scope, channelState, archiveState, diagnostics, operationState, player, controlsState, scrubState, errorState, loadingState, menuState, overlayState, archiveOpeningState, inlineGuide)

    // Keyed on the remembered player, so setup runs once and teardown runs when the screen leaves
    // composition.
    DisposableEffect(player) {
        // When the context is not an Activity, no window flags are touched and oldFlags stays 0.
        val activity = context as? Activity
        // Flags are captured before keep-screen-on is added, and handed to PlayerDisposable.
        val oldFlags = activity?.window?.attributes?.flags ?: 0
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val listener = MobilePremiumPlayerListener(loadingState, tracksState, errorState)
        // Going to the background only pauses playback; the player itself is kept.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        player.addAnalyticsListener(diagnostics)
        lifecycleOwner.lifecycle.addObserver(observer)
        // Paired with unregister in onDispose, which runs before the rest of the teardown.
        PremiumPlaybackOwner.register(player)
        // Collects everything that was attached above so that a single dispose call can undo it.
        val disposable = PlayerDisposable(lifecycleOwner, observer, player, diagnostics, listener, null, oldFlags, activity)
        onDispose {
            PremiumPlaybackOwner.unregister(player)
            disposable.dispose()
        }
    }

    // Opens the archive pick handed over by the catalog, else goes on air. The window rule of the
    // inline guide decides; a pick outside it is refused rather than played live.
    LaunchedEffect(Unit) {
        // The pick is honoured only when both the start time and the date arrived from the
        // catalog.
        if (archiveStart != null && archiveDate != null) {
            // A failed day load is treated as an empty day, so it ends in the archive-unavailable
            // message.
            val day = try {
                PremiumTvRepository.loadEpgDay(channel.alias, archiveDate)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            // The programme must match the handed-over start time exactly.
            val program = day.firstOrNull { it.startTimeMs == archiveStart }
            // The guide's own rule decides, using the current time, whether this programme is
            // still watchable from the archive.
            val action = program?.let { mobileInlineAction(channel, it, System.currentTimeMillis()) }
            if (program != null && action == MobileProgramAction.ARCHIVE) {
                // Goes through watchInline; the alias check there passes because inlineGuide was
                // created for this channel.
                onWatch(program, action)
            } else {
                // The spinner is dropped and the error overlay shown, which offers a button to go
                // live.
                setLoading(loadingState, false)
                setError(errorState, "Архив этой передачи недоступен")
            }
        } else {
            // The cold live start leaves the generation at its initial 0.
            play(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, channel.playableUrl, null)
        }
    }

    // Changing the channel, the selected day or the guide's retry counter reloads the day.
    LaunchedEffect(channel.alias, inlineGuide.selectedDate, inlineGuide.retry) {
        inlineGuide.loading = true
        inlineGuide.error = null
        try {
            // LocalDate.toString yields the ISO yyyy-MM-dd form, which is also the cache key.
            inlineGuide.programs = dayCache.load(channel.alias, inlineGuide.selectedDate.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            inlineGuide.error = "Не удалось загрузить программу"
        } finally {
            // Runs on success, failure and cancellation alike, so the guide never stays stuck in
            // loading.
            inlineGuide.loading = false
        }
    }

    // Polls once a second until the screen leaves composition, which cancels the loop.
    LaunchedEffect(player) {
        while (true) {
            clock = System.currentTimeMillis()
            positionMs = player.currentPosition
            // An unknown duration, as before preparation, becomes 0, which hides the slider
            // because it requires durationMs > 0.
            durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            delay(1_000)
        }
    }

    // Enabled only while a menu is open; it then takes the back press ahead of the screen-level
    // handler, and mobilePlayerBack picks the next menu value.
    BackHandler(menuState.value != null) { menuState.value = mobilePlayerBack(menuState.value) }

    LazyColumn(Modifier.fillMaxSize().background(IptvBlack)) {
        item(key = "video") {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                    .clickable { controlsState.value = !controlsState.value },
                contentAlignment = Alignment.Center,
            ) {
                // The factory runs when the view is created and attaches the player's video output
                // to the new SurfaceView.
                AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
                if (loadingState.value) CircularProgressIndicator(color = MobileGold)
                // The first button restarts live playback for the current channel; the second
                // leaves the screen.
                errorState.value?.let { message ->
                    Column(Modifier.background(Color.Black.copy(alpha = 0.7f)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(message, color = Color.White)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            TextButton(
                                onClick = { onWatchLive(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, archiveOpeningState) },
                                content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-479855863`,
                            )
                            TextButton(onClick = { navController.popBackStack() }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$343119986`)
                        }
                    }
                }
                if (controlsState.value) {
                    Row(Modifier.align(Alignment.TopStart).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { navController.popBackStack() }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-533337439`)
                        // Shows the archive programme's title, or the channel name when live.
                        Text(archiveState.value?.title ?: channel.name, color = Color.White, modifier = Modifier.weight(1f))
                        // The extra button appears only during archive playback and returns to
                        // live.
                        if (archiveState.value != null) {
                            TextButton(
                                onClick = { onWatchLive(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, archiveOpeningState) },
                                content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-1654669408`,
                            )
                        }
                        IconButton(onClick = { menuState.value = "Каналы" }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-1844333147`)
                        Box {
                            IconButton(onClick = { moreOpen = true }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$1011249691`)
                            DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                                // Each item closes the overflow menu and opens the matching list
                                // below the video.
                                DropdownMenuItem(text = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$1791529763`, onClick = { moreOpen = false; menuState.value = "Программа" })
                                DropdownMenuItem(text = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$1512163262`, onClick = { moreOpen = false; menuState.value = "Аудиодорожка" })
                                DropdownMenuItem(text = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-1607676299`, onClick = { moreOpen = false; menuState.value = "Субтитры" })
                            }
                        }
                    }
                    // The slider needs archive playback, a seekable item and a known duration, as
                    // judged by mobileArchiveSeekable together with durationMs.
                    if (mobileArchiveSeekable(archiveState.value != null, player.isCurrentMediaItemSeekable) && durationMs > 0) {
                        Slider(
                            value = scrubState.value ?: (positionMs.toFloat() / durationMs).coerceIn(0f, 1f),
                            onValueChange = { scrubState.value = it },
                            onValueChangeFinished = {
                                scrubState.value?.let { player.seekTo((it * durationMs).toLong()) }
                                scrubState.value = null
                            },
                            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp),
                        )
                    }
                }
            }
        }
        when (val menu = menuState.value) {
            "Каналы" -> {
                item(key = "menu-close") {
                    TextButton(onClick = { menuState.value = null }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$267453552`)
                }
                // The prefix keeps channel keys from colliding with the fixed "video" and
                // "menu-close" keys.
                items(channels, key = { "channel|${it.alias}" }) { item ->
                    Text(
                        item.name,
                        color = if (item.alias == channel.alias) MobileGold else Color.White,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Set first because onWatchLive reads the live URL from channelState.
                            // The new alias also causes a fresh guide state to be built.
                            channelState.value = item
                            onWatchLive(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, archiveOpeningState)
                        }.padding(16.dp),
                    )
                }
            }
            "Аудиодорожка", "Субтитры" -> {
                // Both track menus share one layout; only the track type differs.
                val type = if (menu == "Аудиодорожка") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
                item(key = "menu-close") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(menu, color = MobileGold, modifier = Modifier.weight(1f).padding(16.dp))
                        IconButton(onClick = { menuState.value = null }, content = `ComposableSingletons$MobilePremiumPlayerScreenKt`.`lambda$-1617905518`)
                    }
                }
                // Uses the Tracks last stored by the player listener.
                val groups = tracksState.value.groups.filter { it.type == type }
                // Flattens the groups into one row per (group, index) pair.
                items(groups.flatMap { group -> (0 until group.length).map { group to it } }) { (group, index) ->
                    val format = group.getTrackFormat(index)
                    Text(
                        listOfNotNull(format.label, format.language).joinToString(" · ").ifBlank { "${index + 1}" },
                        color = if (group.isTrackSelected(index)) MobileGold else Color.White,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The type is re-enabled in case subtitles were turned off.
                            // setOverrideForType replaces any earlier override of that type with
                            // this one track.
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(type, false)
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                                .build()
                            menuState.value = null
                        }.padding(16.dp),
                    )
                }
            }
            else -> mobileInlineGuide(channel, inlineGuide, archiveState.value, clock, onWatch)
        }
    }
}

/**
 * Bumps the generation so a pending archive load or checkpoint becomes stale, clears the
 * archive-opening flag, then plays the current channel's live URL.
 */
private fun onWatchLive(
    diagnostics: MobilePremiumPlaybackDiagnostics,
    player: ExoPlayer,
    scope: CoroutineScope,
    controlsState: MutableState<Boolean>,
    scrubState: MutableState<Float?>,
    archiveState: MutableState<PremiumProgram?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    channelState: MutableState<PremiumChannel>,
    operationState: MutableIntState,
    menuState: MutableState<String?>,
    overlayState: MutableState<MobilePlayerOverlayState?>,
    archiveOpeningState: MutableState<Boolean>,
) {
    operationState.intValue += 1
    archiveOpeningState.value = false
    play(diagnostics, player, scope, controlsState, scrubState, archiveState, errorState, loadingState, channelState, operationState, menuState, overlayState, channelState.value.playableUrl, null)
}
