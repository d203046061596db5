package com.zalnovik.app.ui.screens

import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.zalnovik.app.utils.createQrBitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun requestCloseFocusAfterFrame(close: FocusRequester) {
    // Waits one frame so the close target is laid out and attached before focus is requested.
    withFrameNanos {}
    close.requestFocus()
}

const val IPTV_DETAILS_ROUTE = "profile_iptv_premium"

/**
 * Shared by the crown tint, the crown path fill and the fallback status color.
 */
private val PremiumGold = Color(0xFFE6BC62)

@Composable
private fun ProfilePremiumData(
    content: @Composable (ProfilePremiumState, refresh: () -> Unit) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val session = remember { ProfilePremiumSession() }
    val repository = remember { PremiumActivationRepository() }
    // The session owns the state. This holder only mirrors `session.state` so recomposition sees
    // each change.
    val state = remember { mutableStateOf(session.state) }
    val accountUid = remember { mutableStateOf(FirebaseAuth.getInstance().currentUser?.uid) }

    DisposableEffect(lifecycleOwner) {
        profilePremiumDataEffect(lifecycleOwner, session, scope, accountUid, state, repository)
    }

    val currentUid = readAccountUid(accountUid)
    // The stored UID can be stale; show loading until it matches the signed-in account.
    val visibleState = if (currentUid == FirebaseAuth.getInstance().currentUser?.uid) {
        readProfileState(state)
    } else {
        // An account switch shows LOADING instead of the previous user's premium data.
        ProfilePremiumState(ProfilePremiumStatus.LOADING)
    }
    content(visibleState) {
        profilePremiumDataRefresh(session, scope, accountUid, state, repository)
    }
}

private fun readProfileState(state: MutableState<ProfilePremiumState>): ProfilePremiumState = state.value

private fun readAccountUid(state: MutableState<String?>): String? = state.value

private fun setAccountUid(state: MutableState<String?>, uid: String?) {
    state.value = uid
}

private fun setProfileState(state: MutableState<ProfilePremiumState>, value: ProfilePremiumState) {
    state.value = value
}

private fun profilePremiumDataRefresh(
    session: ProfilePremiumSession,
    scope: CoroutineScope,
    accountUid: MutableState<String?>,
    state: MutableState<ProfilePremiumState>,
    repository: PremiumActivationRepository
) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // The UID is recorded before the fetch so the composable can hide results that belong to a
    // different account.
    setAccountUid(accountUid, uid)
    // `begin` runs before the signed-out early return, so `session.state` shows the reset even
    // when no fetch is launched.
    val request = session.begin(uid)
    setProfileState(state, session.state)
    // When no user is signed in, no fetch is launched and the state stays whatever `begin(null)`
    // set.
    if (uid == null) return
    scope.launch {
        val result = try {
            val account = repository.accountDetails()
            // One timestamp feeds both the subscription calculation and the `updatedAt` label, so
            // the two always agree.
            val now = System.currentTimeMillis()
            profilePremiumSubscription(account, now).copy(
                updatedAt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(now))
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the coroutine. Catching
            // it below would turn a cancelled fetch into an ERROR state.
            throw e
        } catch (e: Exception) {
            ProfilePremiumState(ProfilePremiumStatus.ERROR)
        }
        // Only publish the result if the same account is still signed in.
        if (FirebaseAuth.getInstance().currentUser?.uid == uid) {
            session.complete(request, uid, result)
            setProfileState(state, session.state)
        }
    }
}

// Refreshes the premium state on auth changes and on resume; restarts the session on pause.
private fun DisposableEffectScope.profilePremiumDataEffect(
    lifecycleOwner: LifecycleOwner,
    session: ProfilePremiumSession,
    scope: CoroutineScope,
    visibleAuthUserId: MutableState<String?>,
    premiumState: MutableState<ProfilePremiumState>,
    repository: PremiumActivationRepository
): DisposableEffectResult {
    fun refresh() = profilePremiumDataRefresh(
        session,
        scope,
        visibleAuthUserId,
        premiumState,
        repository
    )
    val auth = FirebaseAuth.getInstance()
    // Fires on every auth change, including sign-out, so the shown premium state follows the
    // current account.
    val authListener = FirebaseAuth.AuthStateListener { refresh() }
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) refresh()
        if (event == Lifecycle.Event.ON_PAUSE) {
            // On pause the session is restarted for the current user and its state is published
            // right away, so a resume sees a fresh session before the refresh runs.
            session.begin(FirebaseAuth.getInstance().currentUser?.uid)
            premiumState.value = session.state
        }
    }
    auth.addAuthStateListener(authListener)
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Both registrations are undone here, otherwise the listener and observer would outlive the
    // effect and keep refreshing a disposed session.
    return onDispose {
        auth.removeAuthStateListener(authListener)
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        session.begin(null)
    }
}

fun profilePremiumStatusColor(state: ProfilePremiumState): Color {
    // Expired and error take priority over every other rule and always show red.
    if (state.status == ProfilePremiumStatus.EXPIRED || state.status == ProfilePremiumStatus.ERROR) {
        return Color(0xFFFF6B72)
    }
    // An active or expiring status with neither expiry field set falls through to gold rather than
    // green.
    if (setOf(ProfilePremiumStatus.ACTIVE, ProfilePremiumStatus.EXPIRING).contains(state.status) &&
        (state.expiryDate != null || state.expiresAtMillis != null)
    ) {
        return Color(0xFF69D69A)
    }
    return PremiumGold
}

@Composable
private fun PremiumSubscriptionStatus(state: ProfilePremiumState) {
    val color = profilePremiumStatusColor(state)
    // The icon repeats the red test first, so red always pairs with the error icon.
    val icon =
        if (state.status == ProfilePremiumStatus.EXPIRED || state.status == ProfilePremiumStatus.ERROR) {
            Icons.Filled.Error
        } else if (color == Color(0xFF69D69A)) {
            Icons.Filled.CheckCircle
        } else {
            Icons.Filled.Info
        }
    Row(
        Modifier
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The status text carries the meaning, so the icon has no content description.
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Text(
            profilePremiumStatusText(state),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PremiumCrownBox(large: Boolean) {
    val size = if (large) 52.dp else 44.dp
    Box(
        Modifier
            .size(size)
            .background(Color(0xFF17171B), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            PremiumCrown,
            contentDescription = "IPTV Premium",
            modifier = Modifier.size(28.dp),
            tint = PremiumGold
        )
    }
}

val PremiumCrown: ImageVector =
    ImageVector.Builder(
        name = "PremiumCrown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).path(fill = SolidColor(PremiumGold)) {
        // The crown is a seven-point polygon above a separate base bar from y 18 to 20 on the 24
        // by 24 viewport.
        moveTo(5f, 16f)
        lineTo(3f, 6f)
        lineTo(8f, 9f)
        lineTo(12f, 4f)
        lineTo(16f, 9f)
        lineTo(21f, 6f)
        lineTo(19f, 16f)
        close()
        moveTo(5f, 18f)
        horizontalLineTo(19f)
        verticalLineTo(20f)
        horizontalLineTo(5f)
        close()
    }.build()

// Premium edge modifier: runs a spark around the rounded card border, pausing while the
// lifecycle is not resumed or system animations are turned off.
@Composable
private fun Modifier.premiumEdge(
  cornerRadius: Dp,
  visible: Boolean,
): Modifier {
  val progress = remember { Animatable(0f) }
  val lifecycleOwner = LocalLifecycleOwner.current
  var resumed by remember {
    mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
  }
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, _ ->
      resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }
  val context = LocalContext.current
  // An animator duration scale of zero means system animations are off; a missing setting counts
  // as 1, so motion is on.
  var motionEnabled by remember {
    mutableStateOf(
      Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
      ) > 0f,
    )
  }
  DisposableEffect(context) {
    val handler = Handler(Looper.getMainLooper())
    // The observer runs on the main looper so the state write happens on the UI thread.
    val observer = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        motionEnabled = Settings.Global.getFloat(
          context.contentResolver,
          Settings.Global.ANIMATOR_DURATION_SCALE,
          1f,
        ) > 0f
      }
    }
    context.contentResolver.registerContentObserver(
      Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
      false,
      observer,
    )
    onDispose { context.contentResolver.unregisterContentObserver(observer) }
  }

  // Restarting on either key snaps back to zero, so a paused or disabled spark never stays stuck
  // midway.
  LaunchedEffect(resumed, motionEnabled) {
    progress.snapTo(0f)
    if (!premiumSparkMoves(resumed, motionEnabled)) return@LaunchedEffect
    while (true) {
      // One lap takes 3 seconds at constant speed, then the spark stays hidden for 2 seconds
      // before the next lap.
      progress.animateTo(1f, tween(3_000, easing = LinearEasing))
      delay(2_000)
      progress.snapTo(0f)
    }
  }

  val draw: CacheDrawScope.() -> DrawResult = remember(cornerRadius, visible, progress) {
    {
      val stroke = 3.dp.toPx()
      // The radius is clamped to between zero and half the shorter side less the stroke, so
      // opposite corners never overlap on small cards; a 40 px high card with a 3 px stroke allows
      // at most 17 px.
      val radius = (cornerRadius.toPx() - stroke).coerceIn(
        0f,
        (size.minDimension / 2f - stroke).coerceAtLeast(0f),
      )
      val inset = stroke
      val border = Path().apply {
        val left = inset
        val top = inset
        val right = size.width - inset
        val bottom = size.height - inset
        // 0.5522848 times the radius is the standard cubic Bezier handle length for a quarter
        // circle, so each corner closely matches a true arc.
        val kappa = radius * 0.5522848f
        moveTo(left + radius, top)
        lineTo(right - radius, top)
        cubicTo(right - radius + kappa, top, right, top + radius - kappa, right, top + radius)
        lineTo(right, bottom - radius)
        cubicTo(
          right,
          bottom - radius + kappa,
          right - radius + kappa,
          bottom,
          right - radius,
          bottom,
        )
        lineTo(left + radius, bottom)
        cubicTo(
          left + radius - kappa,
          bottom,
          left,
          bottom - radius + kappa,
          left,
          bottom - radius,
        )
        lineTo(left, top + radius)
        cubicTo(
          left,
          top + radius - kappa,
          left + radius - kappa,
          top,
          left + radius,
          top,
        )
        close()
      }
      // The path is measured as closed so lengths include the closing edge and the wrap point
      // lines up with the start at the top left.
      val measure = PathMeasure().apply { setPath(border, true) }
      val segment = Path()
      onDrawWithContent {
        drawContent()
        // Content is always drawn; only the spark depends on visibility, lifecycle and motion
        // settings.
        if (!visible || !premiumSparkMoves(resumed, motionEnabled)) return@onDrawWithContent

        val strokeWidth = 3.dp.toPx()
        val length = measure.length
        // The spark covers 2.2% of the perimeter; on a 1000 px border that is 22 px.
        val spark = length * 0.022f
        val start = length * progress.value
        val end = start + spark
        var drawSpark: (Float, Float) -> Unit = drawSpark@{
          skipStart: Float,
          skipEnd: Float,
          ->
          val minGap = strokeWidth * 2.5f
          val gap = skipEnd - skipStart
          // Pieces no longer than 2.5 stroke widths are skipped, so the wrap seam never shows a
          // dot from round caps alone.
          if (gap <= minGap) return@drawSpark
          // Short pieces are trimmed by half the minimum gap at each end, longer ones by the full
          // gap, and never by more than half the piece, so stop always stays at or after start.
          val edgeInset = (if (gap < minGap * 4f) minGap * 0.5f else minGap)
            .coerceAtMost(gap / 2f)
          segment.rewind()
          measure.getSegment(
            startDistance = skipStart + edgeInset,
            stopDistance = skipEnd - edgeInset,
            destination = segment,
            startWithMoveTo = true,
          )
          drawPath(
            segment,
            brush = BrushCatalog.premiumSpark(),
            alpha = 0.28f,
            style = Stroke(
              width = strokeWidth * 1.8f,
              cap = StrokeCap.Round,
              join = StrokeJoin.Round,
            ),
          )
          drawPath(
            segment,
            brush = BrushCatalog.premiumSpark(),
            alpha = 0.95f,
            style = Stroke(
              width = strokeWidth,
              cap = StrokeCap.Round,
              join = StrokeJoin.Round,
            ),
          )
        }
        // A spark that runs past the end of the closed path is split in two, one piece up to the
        // end and one from zero, so it wraps across the start point instead of being cut off.
        if (end <= length) {
          drawSpark(start, end)
        }
        else {
          val wrappedEnd = end - length
          drawSpark(start, length)
          drawSpark(0f, wrappedEnd)
        }
      }
    }
  }
  return drawWithCache(draw)
}

private fun MutableState<Boolean>.readPremiumEdgeFlag(): Boolean = value
private fun MutableState<Boolean>.writePremiumEdgeFlag(value: Boolean) {
    this.value = value
}

private fun ContentDrawScope.drawPremiumEdge(
    path: Path,
    strong: Boolean,
    traveler: Animatable<Float, AnimationVector1D>,
    measure: PathMeasure,
    segment: Path,
    wasStrong: MutableState<Boolean>,
    hasSentDirectionalSpark: MutableState<Boolean>
) {
    // Content is drawn first so the border and spark sit on top of it.
    drawContent()
    drawPath(
        path = path,
        color = PremiumGold.copy(alpha = if (strong) 0.95f else 0.48f),
        style = Stroke(width = (if (strong) 2 else 1).dp.toPx())
    )

    val progress = traveler.value
    // Progress exactly 0 or 1 draws no spark, only the static border.
    val spark = premiumSparkMoves(wasStrong.value, hasSentDirectionalSpark.readPremiumEdgeFlag()) && progress > 0f && progress < 1f
    if (!spark) return

    val head = progress * measure.length
    val tailSpacing = 4.dp.toPx()
    // Trail segments are drawn from the far tail towards the head, fading out with distance.
    for (index in 9 downTo 0) {
        // Index 0 covers head minus 4dp up to head at full intensity. Index 9 covers 40dp to 36dp
        // behind head at intensity 0.1.
        val ageFromHead = (index + 1)
        val intensity = (10 - index) / 10f
        val taperedEnd = head - index * tailSpacing
        val taperedStart = head - ageFromHead * tailSpacing
        segment.tracePremiumEdgePath(measure, taperedStart, taperedEnd)
        drawPath(
            path = segment,
            color = PremiumGold.copy(alpha = intensity * 0.13f),
            style = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round)
        )
        drawPath(
            path = segment,
            color = PremiumGold.copy(alpha = 0.85f * intensity * intensity),
            style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
        )
    }
    val sparkPoint = measure.getPosition(head)
    drawCircle(PremiumGold.copy(alpha = 0.12f), 5.dp.toPx(), sparkPoint)
    drawCircle(PremiumGold.copy(alpha = 0.30f), 3.dp.toPx(), sparkPoint)
    drawCircle(Color(0xFFFFF4D5), 1.5f.dp.toPx(), sparkPoint)
}

// Extracts the path section between start and end, wrapping around the path start for negative offsets.
private fun Path.tracePremiumEdgePath(
    measure: PathMeasure,
    start: Float,
    end: Float
) {
    reset()
    when {
        // Both ends fall before the path start, so both shift by one length. With a length of 100,
        // start -8 and end -4 trace 92 to 96.
        end < 0f -> measure.getSegment(measure.length + start, measure.length + end, this, true)
        // The range crosses the path start, so it is traced in two pieces. With a length of 100,
        // start -4 and end 4 trace 96 to 100 and then 0 to 4.
        start < 0f -> {
            measure.getSegment(measure.length + start, measure.length, this, true)
            measure.getSegment(0f, end, this, true)
        }
        else -> measure.getSegment(start, end, this, true)
    }
}

@Composable
fun MyIptvPremiumCard(
    isTv: Boolean,
    onOpenDetails: () -> Unit,
    restoreFocus: Boolean = false,
    onFocusRestored: () -> Unit = {}
) {
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(restoreFocus, isTv) {
        if (restoreFocus && isTv) {
            // Waits one frame so the focusRequester modifier is attached before focus is
            // requested. Requesting focus earlier can fail.
            withFrameNanos { }
            focusRequester.requestFocus()
            // Lets the caller clear restoreFocus. The effect reruns only when restoreFocus or isTv
            // changes.
            onFocusRestored()
        }
    }

    ProfilePremiumData { state, _ -> ProfilePremiumCompactContent(
        state = state,
        compact = isTv,
        onOpenDetails = onOpenDetails,
        modifier = Modifier.focusRequester(focusRequester))
    }
}


@Composable
fun ProfilePremiumCompactContent(
    state: ProfilePremiumState,
    compact: Boolean,
    onOpenDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var hasFocus by remember { mutableStateOf(false) }
    // Compact mode is the larger layout: every size in this card grows when compact is true, for
    // example 100.dp tall versus 88.dp.
    val cornerRadius = if (compact) 20.dp else 16.dp
    val shape = RoundedCornerShape(cornerRadius)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 100.dp else 88.dp)
            .clip(shape)
            // Lighter surface while the card holds focus.
            .background(if (hasFocus) Color(0xFF343027) else Color(0xFF242428))
            .premiumEdge(cornerRadius, hasFocus)
            .onFocusChanged { hasFocus = it.hasFocus }
            .clickable(onClick = onOpenDetails)
            .padding(horizontal = if (compact) 18.dp else 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PremiumCrownBox(compact)
        Spacer(modifier = Modifier.width(if (compact) 16.dp else 12.dp))
        // The weight lets the text column take the remaining width, so the spinner and chevron
        // stay pinned at the right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is capped at one line so it cannot push the status and summary out of the
            // fixed row height.
            Text(
                text = "Мой IPTV Premium",
                color = Color.White,
                fontSize = if (compact) 19.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = profilePremiumStatusText(state),
                color = profilePremiumStatusColor(state),
                fontSize = if (compact) 15.sp else 13.sp,
            )
            Text(
                text = profilePremiumSummary(state),
                color = Color.White.copy(0.6f),
                fontSize = if (compact) 14.sp else 12.sp,
            )
        }
        // The spinner shows for a background refresh as well as the initial load, so a card that
        // already has data still signals that it is updating.
        if (state.refreshing || state.status == ProfilePremiumStatus.LOADING) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = PremiumGold,
                strokeWidth = 2.dp,
            )
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = "Открыть сведения",
            tint = PremiumGold,
        )
    }
}

@Composable
fun ProfilePremiumDetailsScreen(
    navController: NavController,
    onBack: () -> Unit = { navController.popBackStack() },
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A leanback device or a television UI mode counts as TV.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // System back runs the same onBack callback as the screen's own back action, which defaults to
    // popping the back stack.
    BackHandler { onBack() }
    ProfilePremiumData { state, refresh ->
        ProfilePremiumDetailsContent(
            state = state,
            isTv = isTv,
            onBack = onBack,
            onRefresh = refresh,
            onConnect = {
                navController.navigate(profilePremiumConnectRoute(isTv)) {
                    // Repeated taps reuse the connect destination already on top of the stack
                    // instead of pushing another copy.
                    launchSingleTop = true
                }
            },
            onRenew = {
                openPremiumBrowser(
                    {
                        // Adding CATEGORY_BROWSABLE limits the match to activities that accept
                        // links from a browser context.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://cbilling.eu/?mode=auth"))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                    },
                    {
                        // The fallback shows the same address in the message so the user can open
                        // it on another device.
                        Toast.makeText(
                            context,
                            "Браузер недоступен. Откройте на другом устройстве: https://cbilling.eu/?mode=auth",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
            },
        )
    }
}

// Details content without a connect action.
@Composable
fun ProfilePremiumDetailsContent(
    state: ProfilePremiumState,
    isTv: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRenew: () -> Unit,
) {
    // Forwards to the full overload with a no-op connect action, so this screen never navigates to
    // the connect route.
    ProfilePremiumDetailsContent(
        state = state,
        isTv = isTv,
        onBack = onBack,
        onRefresh = onRefresh,
        onConnect = {},
        onRenew = onRenew,
    )
}

// Premium details screen: its focus handling, its status block and its detail rows.

@Composable
fun ProfilePremiumDetailsContent(
    state: ProfilePremiumState,
    isTv: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onConnect: () -> Unit,
    onRenew: () -> Unit
) {
    // One holder for the QR dialog's visibility and focus-restore flag. It is passed whole into
    // handlePrimaryClick, which may open the dialog, and each change to it is a copy from
    // dismiss() or focusRestored().
    val qrState = remember { mutableStateOf(PremiumQrState()) }
    val backRequester = remember { FocusRequester() }
    val primaryRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }

    // On TV, focus starts on the back button so the D-pad has a starting point. Keyed on isTv, so
    // it runs once per value and not on every recomposition.
    LaunchedEffect(isTv) {
        if (isTv) {
            backRequester.requestFocus()
        }
    }

    // Keyed on both flags, so it reruns when the dialog closes or a restore is requested. It acts
    // only on TV, only after the dialog is hidden, and only while restoreFocus is set. Clearing
    // that flag through focusRestored() afterwards keeps a later recomposition from pulling focus
    // back to the primary button again.
    LaunchedEffect(qrState.value.visible, qrState.value.restoreFocus) {
        if (!qrState.value.visible && qrState.value.restoreFocus && isTv) {
            // Wait one frame so the dialog is gone before focus moves back.
            withFrameNanos { }
            primaryRequester.requestFocus()
            // Written after requestFocus so the flag drops only once focus has been moved. This
            // change of key also reruns the effect, and the guard then finds restoreFocus false
            // and does nothing.
            qrState.value = qrState.value.focusRestored()
        }
    }

    // The dialog is composed before the page and depends only on qrState, so it can be opened on
    // TV or on phone.
    if (qrState.value.visible) {
        PremiumPartnerQrDialog(
            onDismiss = { qrState.value = qrState.value.dismiss() }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101014)),
        contentAlignment = Alignment.TopCenter
    ) {
        // The order of modifiers matters here. Insets are applied first, then the width cap of 680
        // dp, then scrolling. The inner padding sits inside the scrolling area, so it scrolls
        // along with the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(if (isTv) 24.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PremiumDetailButton(
                text = "‹ Назад",
                modifier = Modifier
                    .focusRequester(backRequester)
                    .focusProperties {
                        // Down and right both lead to the primary action, so the header and text
                        // between them are never focus stops.
                        down = primaryRequester
                        right = primaryRequester
                    },
                onClick = onBack
            )

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                PremiumCrownBox(isTv)
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Мой IPTV Premium",
                        color = Color.White,
                        fontSize = if (isTv) 24.sp else 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Личный кабинет · подписка и устройства",
                        color = PremiumGold.copy(alpha = 0.8f),
                        fontSize = 13.sp
                    )
                }
            }

            // The spinner covers both a manual refresh and the first load, so it shows even when
            // no refresh flag has been set yet.
            if (state.refreshing || state.status == ProfilePremiumStatus.LOADING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = PremiumGold,
                    strokeWidth = 2.dp
                )
            }

            state.warning?.let { warning ->
                Text(
                    text = warning,
                    color = PremiumGold,
                    fontSize = 13.sp
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF201E19), RoundedCornerShape(16.dp))
                    .border(1.dp, PremiumGold.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "ВАША ПОДПИСКА",
                    color = PremiumGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                PremiumSubscriptionStatus(state = state)
                HorizontalDivider(color = PremiumGold.copy(alpha = 0.16f))
                // A missing expiry date shows a placeholder text and not an empty value.
                PremiumDetailRow(
                    label = "Дата окончания",
                    value = state.expiryDate ?: "Срок уточняется",
                    icon = Icons.Filled.DateRange
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1B1B20), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A provider is mapped to its display name only when present. Every missing number
                // or date on this card shows a dash.
                PremiumDetailRow(
                    label = "Провайдер",
                    value = state.provider?.let(::profilePremiumProviderName) ?: "—",
                    icon = Icons.Filled.AccountCircle
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Разрешено устройств",
                    value = state.devicesNum?.toString() ?: "—",
                    icon = Icons.Filled.Devices
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Телеканалов",
                    value = state.channelCount?.toString() ?: "—",
                    icon = Icons.Filled.Tv
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Последняя проверка",
                    value = state.lastCheckedDate ?: "—",
                    icon = Icons.Filled.Refresh
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row equally whatever their label
                // lengths.
                PremiumDetailButton(
                    text = profilePremiumActionLabel(state),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(primaryRequester)
                        .focusProperties {
                            // The primary button is the hub of D-pad movement: up and left return
                            // to back, right and down go on to refresh. These must match the links
                            // set on the other two buttons, or focus cannot travel both ways.
                            up = backRequester
                            left = backRequester
                            right = refreshRequester
                            down = refreshRequester
                        },
                    onClick = {
                        profilePremiumActionClick(
                            state = state,
                            compact = isTv,
                            onConnect = onConnect,
                            onBrowser = onRenew,
                            qrState = qrState
                        )
                    }
                )
                PremiumDetailButton(
                    text = if (state.refreshing) "Обновляем…" else "Обновить",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(refreshRequester)
                        .focusProperties {
                            // Refresh is the last stop. Only up and left are set, so down and
                            // right fall back to default focus search.
                            up = primaryRequester
                            left = primaryRequester
                        },
                    onClick = {
                        if (!state.refreshing) {
                            onRefresh()
                        }
                    }
                )
            }
        }
    }
}


private fun qrStateOf(state: MutableState<PremiumQrState>) = state.value

private fun setQrState(state: MutableState<PremiumQrState>, value: PremiumQrState) {
    state.value = value
}

private fun profilePremiumActionClick(
    state: ProfilePremiumState,
    compact: Boolean,
    onConnect: () -> Unit,
    onBrowser: () -> Unit,
    qrState: MutableState<PremiumQrState>
) {
    // The action depends on both the premium state and the compact flag, so the same state can
    // lead to a different action on a compact layout.
    when (profilePremiumAction(state, compact)) {
        ProfilePremiumAction.CONNECT -> onConnect()
        // The QR action triggers no callback. It replaces the held QR state with the result of
        // open() applied to the value current at click time.
        ProfilePremiumAction.QR -> setQrState(qrState, qrStateOf(qrState).open())
        ProfilePremiumAction.BROWSER -> onBrowser()
        // NONE makes the click do nothing, while the button itself stays clickable.
        ProfilePremiumAction.NONE -> Unit
    }
}

@Composable
private fun PremiumDetailRow(label: String, value: String, icon: ImageVector) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon has a null content description because the label text next to it already labels
        // the row.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = PremiumGold.copy(0.8f))
        // The label and value take equal weights, so each gets half the row and the value is
        // pushed to the right edge.
        Text(label, Modifier.weight(1f), color = Color.White.copy(0.6f), fontSize = 14.sp)
        Text(value, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, textAlign = TextAlign.End)
    }
}

@Composable
private fun PremiumDetailButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focus is tracked per button instance so that the border width, border alpha, container
    // colour and content colour all switch together when focus moves.
    var isButtonFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).onFocusChanged { isButtonFocused = it.isFocused }
            .border(if (isButtonFocused) 2.dp else 1.dp, PremiumGold.copy(if (isButtonFocused) 1f else 0.35f), shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = if (isButtonFocused) PremiumGold else Color(0xFF29272A), contentColor = if (isButtonFocused) Color(0xFF17171B) else PremiumGold)
    ) { Text(text) }
}


@Composable
private fun PremiumPartnerQrDialog(onDismiss: () -> Unit) {
    val closeFocus = remember { FocusRequester() }
    val qrBitmap = remember { createQrBitmap(premiumRenewalDestination().url, 640, 4).asImageBitmap() }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LaunchedEffect(Unit) { requestCloseFocusAfterFrame(closeFocus) }
        BoxWithConstraints(
            modifier = Modifier
                .safeDrawingPadding()
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .background(Color(0xFF222226), RoundedCornerShape(20.dp))
                .padding(24.dp),
        ) {
            // QR side: at most 300dp, shrunk to fit the dialog height, never below 160dp.
            val qrSize = minOf(300.dp, maxHeight - 48.dp).coerceAtLeast(160.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    bitmap = qrBitmap,
                    contentDescription = "QR-код продления IPTV Premium",
                    modifier = Modifier.size(qrSize).background(Color.White),
                )
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(premiumRenewalDestination().label, color = PremiumGold, fontSize = 22.sp)
                    Text(
                        "Отсканируйте QR-код телефоном, войдите в личный кабинет и продлите подписку",
                        color = Color.White,
                    )
                    Text(
                        "Оплата проходит в личном кабинете партнёра",
                        color = Color.White.copy(alpha = 0.7f),
                    )
                    // Focus stays on the close button whichever direction is pressed.
                    PremiumDetailButton(
                        "Закрыть",
                        Modifier
                            .focusRequester(closeFocus)
                            .focusProperties { up = closeFocus; down = closeFocus; left = closeFocus; right = closeFocus },
                        onDismiss,
                    )
                }
            }
        }
    }
}

// The spark's gradient along the card edge: from clear through light gold to the premium gold.
private object BrushCatalog {
    fun premiumSpark(): Brush = Brush.linearGradient(
        listOf(PremiumGold.copy(alpha = 0f), Color(0xFFFFF4D5), PremiumGold)
    )
}
