/*
 * Runs the premium section on a TV, from the account check to plan connection and live playback.
 * TvPremiumScreen keys a check on sign-in and a refresh counter, then shows one of three things:
 * the channel catalogue, the plan list with QR connection, or an access card. Every retry, connect
 * or finished QR session only increments that counter, so the same check runs again and picks the
 * view. A channel chosen on a TV goes through PremiumTvPlayer and requestPlayback into
 * PremiumOfficialMpvActivity. The launcher's result clears the buffering flag.
 */
package com.zalnovik.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.JsonObject
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.premium.MobilePremiumBackend
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.zalnovik.app.data.premium.PremiumCatalogError
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository
import com.zalnovik.app.data.premium.premiumCatalogError
import com.zalnovik.app.player.PremiumOfficialMpvActivity
import com.zalnovik.app.utils.createQrBitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These colours are shared by every composable here: gold for accents and spinners, black for the
 * screen background, and panel for unselected category and plan cards.
 */
private val TvPremiumGold = Color(0xFFE6BC62)
private val TvPremiumBlack = Color(0xFF0B0A0D)
private val TvPremiumPanel = Color(0xFF17171D)

/**
 * Premium on TV: sign-in and the account's connected flag first; an unconnected account picks a
 * plan and connects it by QR on the phone, a connected one browses the catalogue by category.
 */
@Composable
fun TvPremiumScreen(navController: NavController) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A device counts as a TV if it reports the leanback feature or runs in television UI mode.
    // The flag decides whether a channel plays in the full-screen player, whether the QR image
    // takes focus, and how wide the plan cards are.
    val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Each increment re-runs the access check below. The catalogue, plans and access card all use
    // it as their way to recheck the account.
    var refresh by remember { mutableIntStateOf(0) }
    val signedIn = premiumSignedIn(refresh)
    var access by remember { mutableStateOf(PremiumAccessState.LOADING) }
    val player = rememberPremiumTvPlayer()
    BackHandler { navController.popBackStack() }

    LaunchedEffect(signedIn, refresh) {
        // The TV bridge and its own ticket; a phone catalogue opened before drops its caches.
        PremiumTvRepository.useTvAuth()
        // Setting LOADING first makes every recheck show the spinner, instead of the previous
        // state, until the new result arrives.
        access = PremiumAccessState.LOADING
        access = checkPremiumAccess(signedIn) { PremiumActivationRepository().connected() }
    }

    Box(Modifier.fillMaxSize().background(TvPremiumBlack), contentAlignment = Alignment.Center) {
        when (access) {
            // When the access state changes, the previous branch leaves composition, so the
            // catalogue's or the plans' own state is rebuilt the next time that branch is shown.
            PremiumAccessState.LOADING -> CircularProgressIndicator(color = TvPremiumGold)
            PremiumAccessState.CONNECTED -> PremiumCatalog(
                isTv = isTv,
                onManage = { navController.navigate(IPTV_DETAILS_ROUTE) { launchSingleTop = true } },
                // On a TV the channel plays in the full-screen player; a phone opens premium_player.
                onOpen = { if (isTv) player.open(it) else navController.navigate("premium_player/${Uri.encode(it.alias)}") },
            )
            // A finished QR connection does not open the catalogue directly. It bumps refresh, and
            // the catalogue only appears once the recheck reports CONNECTED.
            PremiumAccessState.NOT_CONNECTED -> PremiumPlans(isTv = isTv, onConnected = { refresh++ })
            else -> PremiumAccessCard(
                state = access,
                isTv = isTv,
                onLogin = { navController.navigate("auth") { launchSingleTop = true } },
                onConnect = { refresh++ },
                onRetry = { refresh++ },
            )
        }
        // The player's error is drawn over whichever branch is showing, so a failed launch stays
        // visible in the catalogue.
        player.errorMessage.value?.let {
            Text(it, color = Color(0xFFFF6B72), modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
        }
    }
}

/** The TV player's playback state: a request plays full screen in PremiumOfficialMpvActivity. */
internal class PremiumTvPlayer(
    private val context: Context,
    private val officialMpvLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val errorMessage: MutableState<String?>,
    val isBuffering: MutableState<Boolean>,
    val playbackRequest: MutableState<PremiumPlaybackRequest?>,
    val audioOptions: MutableState<List<PremiumTrackOption>>,
    val qualityOptions: MutableState<List<PremiumTrackOption>>,
    val isLoadingCatalog: MutableState<Boolean>,
) {
    /** Plays [channel] live, its url first and the proxy url after. */
    fun open(channel: PremiumChannel) = requestPlayback(
        channel, errorMessage, isBuffering, playbackRequest, audioOptions, qualityOptions, isLoadingCatalog, officialMpvLauncher, context,
        listOf(channel.url, channel.proxyUrl.orEmpty()).filter { it.isNotBlank() }, true, null, 0, channel.alias,
    )
}

@Composable
internal fun rememberPremiumTvPlayer(): PremiumTvPlayer {
    val context = LocalContext.current
    val isBuffering = remember { mutableStateOf(false) }
    // Back from the player returns to the catalogue.
    val officialMpvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { isBuffering.value = false }
    // isBuffering is created outside this remember, so the launcher callback and the player write
    // the same state. The other states are created inside it and are replaced if the context or
    // the launcher changes.
    return remember(context, officialMpvLauncher) {
        PremiumTvPlayer(
            context, officialMpvLauncher, mutableStateOf(null), isBuffering, mutableStateOf(null),
            mutableStateOf(emptyList()), mutableStateOf(emptyList()), mutableStateOf(false),
        )
    }
}

/**
 * Starts [candidates] of [currentChannel] (live, or [program] from the archive) from [candidateIndex]
 * in the full-screen mpv player; the request is kept so a retry can start it again.
 */
internal fun requestPlayback(
    currentChannel: PremiumChannel?,
    errorMessage: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    playbackRequest: MutableState<PremiumPlaybackRequest?>,
    audioOptions: MutableState<List<PremiumTrackOption>>,
    qualityOptions: MutableState<List<PremiumTrackOption>>,
    isLoadingCatalog: MutableState<Boolean>,
    officialMpvLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    candidates: List<String>,
    live: Boolean,
    program: PremiumProgram?,
    candidateIndex: Int,
    channelAlias: String,
) {
    // With no channel the call returns without touching any state, so neither buffering nor an
    // error is shown.
    val channel = currentChannel ?: return
    // An index outside the list, negative or too large, ends with the unavailable message. An
    // example is index 0 of an empty list, which happens when a channel's url and proxy url are
    // both blank.
    if (candidates.getOrNull(candidateIndex) == null) {
        isBuffering.value = false
        errorMessage.value = "Канал недоступен"
        return
    }
    // The generation is one more than the previous request's, so the first request is 1 and each
    // later one counts up. The archive program is kept only for non-live requests.
    playbackRequest.value = PremiumPlaybackRequest(
        generation = (playbackRequest.value?.generation ?: 0L) + 1,
        candidates = candidates,
        candidateIndex = candidateIndex,
        live = live,
        channelAlias = channelAlias,
        program = if (live) null else program,
    )
    // Clearing the error and the catalogue-loading flag before launching removes a message left
    // over from an earlier failed attempt.
    errorMessage.value = null
    isLoadingCatalog.value = false
    // mpv reads its own tracks; options of an earlier request no longer apply.
    audioOptions.value = emptyList()
    qualityOptions.value = emptyList()
    isBuffering.value = true
    try {
        // The intent carries only the channel and, for the archive, the program. The candidate
        // list and index are kept only in playbackRequest. If no activity can handle the intent,
        // buffering ends and the unavailable message is shown. The request stays recorded either
        // way.
        officialMpvLauncher.launch(PremiumOfficialMpvActivity.intent(context, channel, if (live) null else program))
    } catch (e: ActivityNotFoundException) {
        isBuffering.value = false
        errorMessage.value = "Канал недоступен"
    }
}

// The catalogue: categories on the left, the chosen category's channels on the right.
@Composable
private fun PremiumCatalog(isTv: Boolean, onManage: () -> Unit, onOpen: (PremiumChannel) -> Unit) {
    // These values live only while the catalogue is in composition. They reset when access leaves
    // CONNECTED and returns to it.
    var channels by remember { mutableStateOf<List<PremiumChannel>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<PremiumCatalogError?>(null) }
    // Zero means the first load, which may use the repository's cache. Each retry increments it,
    // and any value above zero forces a refresh.
    var retry by remember { mutableIntStateOf(0) }
    var selectedCategory by remember { mutableStateOf("") }
    var focusedChannel by remember { mutableStateOf<PremiumChannel?>(null) }
    val firstChannelFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    LaunchedEffect(retry) {
        loading = true
        loadError = null
        try {
            channels = PremiumTvRepository.loadChannels(forceRefresh = retry > 0).channels
            // The chosen category is kept if it still has channels. Otherwise the first channel's
            // category is taken, or the empty string when there are no channels at all.
            if (channels.none { it.category == selectedCategory }) selectedCategory = channels.firstOrNull()?.category.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = premiumCatalogError(e)
        } finally {
            // Loading ends on success, on error and on cancellation alike.
            loading = false
        }
    }

    if (loading) {
        CircularProgressIndicator(color = TvPremiumGold)
        return
    }
    loadError?.let {
        PremiumCatalogErrorCard(error = it, isTv = isTv, onRetry = { retry++ }, onManage = onManage)
        return
    }
    // Categories keep the order in which they first appear among the channels. distinct makes them
    // unique, so they can serve as list keys.
    val categories = remember(channels) { channels.map { it.category }.distinct() }
    val visible = remember(channels, selectedCategory) { channels.filter { it.category == selectedCategory } }
    // RIGHT from a category moves to the first channel, LEFT from a channel back to the categories.
    val categoryItem = PremiumCategoryItemsContent(categories, selectedCategory, { selectedCategory = it }, { runCatching { firstChannelFocus.requestFocus() } })
    val channelItem = PremiumChannelItemsContent(visible, focusedChannel, firstChannelFocus, { focusedChannel = it }, onOpen, { focusManager.moveFocus(FocusDirection.Left) })
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories.size, key = { categories[it] }) { categoryItem(this, it) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by alias. Aliases must therefore be unique within a category,
            // because LazyColumn rejects duplicate keys.
            items(visible.size, key = { visible[it].alias }) { channelItem(this, it) }
        }
    }
}

@Composable
internal fun PremiumCategoryItem(category: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit, onMoveRight: () -> Unit) {
    // Only the key-down of DirectionRight is consumed, so the default focus search does not also
    // move. The && chain runs onMoveRight only after both checks pass. Key-up and other keys pass
    // through.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().onPreviewKeyEvent { it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight && run { onMoveRight(); true } },
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) TvPremiumGold else TvPremiumPanel,
            contentColor = if (selected) Color(0xFF20170A) else Color.White,
        ),
    ) { Text(category, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth()) }
}

@Composable
internal fun PremiumChannelItem(channel: PremiumChannel, selected: Boolean, modifier: Modifier, onFocus: () -> Unit, onOpen: () -> Unit, onMoveLeft: () -> Unit) {
    // Focus reports the channel upward, and the selected channel gets the thicker, more opaque
    // border. DirectionLeft is handled the same way as Right in the category item.
    OutlinedButton(
        onClick = onOpen,
        modifier = modifier.fillMaxWidth()
            .onFocusChanged { if (it.isFocused) onFocus() }
            .onPreviewKeyEvent { it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft && run { onMoveLeft(); true } },
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, TvPremiumGold.copy(alpha = if (selected) 0.9f else 0.35f)),
    ) {
        // The weight makes the name take the remaining width and ellipsize, which keeps the
        // quality label beside it visible.
        Text(channel.name, color = Color.White, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(channel.qualityLabel, color = TvPremiumGold, fontWeight = FontWeight.Bold)
    }
}

// Plans of the provider; picking one opens a connect session whose QR the user scans on the phone.
// The screen asks the session's state until it is connected, expired or cancelled.
@Composable
private fun PremiumPlans(isTv: Boolean, onConnected: () -> Unit) {
    var config by remember { mutableStateOf<PremiumProviderConfig?>(null) }
    var configError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // These are plain MutableState objects rather than delegates, because requestQrSession writes
    // them from outside this function.
    val qrPlan = remember { mutableStateOf<PremiumPlan?>(null) }
    val qrSession = remember { mutableStateOf<PremiumConnectSession?>(null) }
    val qrError = remember { mutableStateOf<String?>(null) }
    val qrLoading = remember { mutableStateOf(false) }
    var connection by remember { mutableStateOf<PremiumConnectionResult?>(null) }
    val scope = rememberCoroutineScope()
    val qrFocus = remember { FocusRequester() }

    // A failed load sets config to null and records the message. A reload clears the message
    // first, so the spinner shows until the next result.
    LaunchedEffect(reload) {
        configError = null
        config = try {
            loadPremiumConfig()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            configError = premiumCatalogError(e).message
            null
        }
    }
    fun pick(plan: PremiumPlan) {
        // While a session is being created, further picks are ignored. Without this, two sessions
        // could be opened at once.
        if (qrLoading.value) return
        qrError.value = null
        qrLoading.value = true
        // The coroutine belongs to the composition's scope, so leaving the screen cancels a
        // session request that is still running.
        scope.launch { requestQrSession(plan, qrPlan, qrSession, qrError, qrLoading) }
    }
    // The effect restarts whenever the session object changes. Setting it to null, by the Close
    // button or by the branches below, cancels the running poll.
    LaunchedEffect(qrSession.value) {
        val session = qrSession.value ?: return@LaunchedEffect
        if (isTv) focusQrAfterDelay(qrFocus)
        // The session lasts expiresIn seconds; the server may also end it sooner.
        val deadline = System.currentTimeMillis() + session.expiresIn * 1_000L
        while (System.currentTimeMillis() < deadline) {
            delay(3_000)
            val status = try {
                // A poll failure ends the session with an error message. This includes a field the
                // parser cannot read as a number, such as a non-numeric channel_count.
                premiumSessionStatus(session.code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                qrError.value = premiumCatalogError(e).message
                qrSession.value = null
                return@LaunchedEffect
            }
            // Any other status, including the pending default, keeps the loop polling until the
            // deadline.
            when (status.status) {
                // The account's own connected flag decides, so the screen checks it again.
                "connected" -> {
                    // Connection details are stored before the session is cleared. That way the
                    // next composition shows the connected branch rather than the plan list.
                    connection = PremiumConnectionResult(status.channelCount, status.expiresAt)
                    qrSession.value = null
                    return@LaunchedEffect
                }
                "expired", "cancelled" -> {
                    qrError.value = "Сессия подключения закончилась. Попробуйте ещё раз."
                    qrSession.value = null
                    return@LaunchedEffect
                }
            }
        }
        // This point is reached only when the deadline passes without a final status.
        qrError.value = "Сессия подключения закончилась. Попробуйте ещё раз."
        qrSession.value = null
    }

    Column(
        Modifier.widthIn(max = 900.dp).fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Подключите IPTV Premium", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        val session = qrSession.value
        val connected = connection
        // The branches are checked in order. A finished connection outranks a live QR, which
        // outranks session creation, a config error, config loading and finally the plan list.
        when {
            connected != null -> {
                Text("IPTV Premium подключён", color = TvPremiumGold, fontSize = 22.sp)
                if (connected.channelCount > 0) Text("Телеканалов: ${connected.channelCount}", color = Color.White)
                connected.expiresAt?.let { Text("Подписка до $it", color = Color.White) }
                // The account's own connected flag decides, so the screen checks it again.
                Button(onClick = onConnected) { Text("Смотреть Premium", fontWeight = FontWeight.Black) }
            }
            session != null -> Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                // The QR bitmap is remembered per URL, so it is not re-encoded on each poll's
                // recomposition.
                val bitmap = remember(session.qrUrl) { createQrBitmap(session.qrUrl, 560, 1).asImageBitmap() }
                // focusable lets the QR image take focus on a TV, which gives the remote a target
                // while the plans are hidden.
                Image(bitmap, "QR-код подключения IPTV Premium", Modifier.size(280.dp).background(Color.White).focusRequester(qrFocus).focusable())
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(qrPlan.value?.name.orEmpty(), color = TvPremiumGold, fontSize = 22.sp)
                    Text("Отсканируйте QR-код телефоном и подтвердите подключение", color = Color.White)
                    Text("Код: ${session.code}", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // Closing only clears the session. That change cancels polling and brings the
                    // plan list back.
                    OutlinedButton(onClick = { qrSession.value = null }) { Text("Закрыть", fontWeight = FontWeight.Black) }
                }
            }
            qrLoading.value -> {
                CircularProgressIndicator(color = TvPremiumGold)
                Text("Создаём безопасное подключение…", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            configError != null -> {
                Text(configError.orEmpty(), color = Color.White)
                Button(onClick = { reload++ }) { Text("Повторить") }
            }
            config == null -> CircularProgressIndicator(color = TvPremiumGold)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Plans are keyed by id, which loadPremiumConfig guarantees is not blank. A plan
                // whose id is "optimal", in any letter case, is drawn highlighted.
                items(config?.plans.orEmpty(), key = { it.id }) { plan ->
                    PremiumPlanCard(
                        modifier = Modifier.fillMaxWidth(),
                        plan = plan,
                        wide = isTv,
                        highlighted = plan.id.equals("optimal", ignoreCase = true),
                        onClick = { pick(plan) },
                    )
                }
            }
        }
        // The QR error shows under every branch, so a failed or expired session is explained next
        // to the plan list it returns to.
        qrError.value?.let { Text(it, color = Color(0xFFFF6B72)) }
    }
}

@Composable
internal fun PremiumPlanCard(
    modifier: Modifier,
    plan: PremiumPlan,
    wide: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = if (highlighted) Color(0xFF2A2418) else TvPremiumPanel,
        border = BorderStroke(if (highlighted) 2.dp else 1.dp, TvPremiumGold.copy(alpha = if (highlighted) 0.9f else 0.3f)),
    ) {
        // Wide cards, used on TV, get more padding and larger text. The price stays at the end of
        // the row after a fixed gap.
        Row(Modifier.padding(if (wide) 24.dp else 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(plan.name, color = Color.White, fontSize = if (wide) 22.sp else 18.sp, fontWeight = FontWeight.Bold)
                Text(plan.period, color = Color.White.copy(alpha = 0.62f))
            }
            Spacer(Modifier.width(12.dp))
            Text(plan.price, color = TvPremiumGold, fontSize = if (wide) 22.sp else 18.sp, fontWeight = FontWeight.Black)
        }
    }
}

// State of a connect session opened by createPremiumSession, on the same premium account base.
private suspend fun premiumSessionStatus(code: String): PremiumSessionStatus {
    // The code and this device's id identify the session, the same device id that
    // createPremiumSession sent.
    val body = MobilePremiumBackend.request("session_status.php", JsonObject().apply {
        addProperty("code", code)
        addProperty("device_id", AllaAuthManager.currentDeviceUid())
    })
    // A missing status reads as pending and a missing count as 0, so an incomplete reply keeps the
    // loop polling. The expiry stays null when absent, and the connected view then skips that
    // line.
    return PremiumSessionStatus(
        status = body.get("status")?.takeIf { it.isJsonPrimitive }?.asString ?: "pending",
        channelCount = body.get("channel_count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
        expiresAt = body.get("expires_at")?.takeIf { it.isJsonPrimitive }?.asString,
    )
}

private suspend fun requestQrSession(
    plan: PremiumPlan,
    qrPlan: MutableState<PremiumPlan?>,
    qrSession: MutableState<PremiumConnectSession?>,
    qrError: MutableState<String?>,
    qrLoading: MutableState<Boolean>
) {
    // Any failure, including cancellation, is caught and turned into an error message.
    runCatching {
        createPremiumSession(plan.id)
    }.onSuccess { session ->
        qrPlan.value = plan
        qrSession.value = session
    }.onFailure { throwable ->
        qrError.value = premiumCatalogError(throwable).message
    }
    // Runs after both outcomes, so loading always ends.
    qrLoading.value = false
}

private suspend fun focusQrAfterDelay(qrFocusRequester: FocusRequester) {
    // The short delay comes before the focus request, which can only succeed once the QR image's
    // focusRequester is attached.
    delay(80)
    // A failed focus request is swallowed so it cannot crash the caller.
    runCatching { qrFocusRequester.requestFocus() }
}

/**
 * Premium session snapshot; expiresAt may be null.
 */
private data class PremiumSessionStatus(
    val status: String,
    val channelCount: Int,
    val expiresAt: String?
)

/**
 * expiresAt is null when no expiry is known.
 */
private data class PremiumConnectionResult(val channelCount: Int, val expiresAt: String?)
