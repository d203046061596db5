/*
 * Renders a TV remote-friendly overlay for archive playback: a top bar, a centre row of rewind,
 * play/pause and forward buttons, and a bottom seek slider with time labels, stacked in one padded
 * full-size Box. The 10-second button seeks start from liveOffset when it is given, otherwise from
 * position. They call seekOverride with a relative step when it is set, otherwise onSeek with a
 * clamped absolute target. Three FocusRequesters link the rows for D-pad moves: play/pause down to
 * the slider, slider up to play/pause and down to the live button, live button down to the slider.
 * The bottom row keeps its own pending-seek state, showing the chosen target until the player
 * position comes within 1.5 s of it, 8 s pass, or focus leaves the slider.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.R
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs

/// ArchivePlayerControls.kt — контроли плеера архива (TV-friendly):
/// верхняя панель, центральные кнопки и полоса перемотки с временем.
@Composable
fun ArchivePlayerControls(
    title: String,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onNavigateBack: () -> Unit,
    onGoLive: () -> Unit,
    showAudio: Boolean = false,
    onAudio: () -> Unit = {},
    showSubtitles: Boolean = false,
    onSubtitles: () -> Unit = {},
    liveOffset: Long? = null, // Позиция для перемотки кнопками (вместо position)
    seekOverride: ((Long) -> Long)? = null, // Относительный seek вместо onSeek
    subtitle: String = "",
    focusRestoreTick: Int = 0,
    leading: @Composable ((Modifier) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // FocusRequester для фокуса
    val sliderFocusRequester = remember { FocusRequester() }
    // Attached to the play/pause button; the slider's up move and the focusRestoreTick effect both
    // lead here.
    val centerFocusRequester = remember { FocusRequester() }
    // Attached to the live button in the top bar; pressing down on the slider moves focus here.
    val topFocusRequester = remember { FocusRequester() }

    // Повторная установка фокуса на play при изменении focusRestoreTick
    LaunchedEffect(focusRestoreTick) {
        // Zero is the default, so nothing is requested on first composition. LaunchedEffect
        // restarts only when the value differs from the previous one, so the caller must pass a
        // new number each time focus should be restored.
        if (focusRestoreTick > 0) {
            // If the tick changes again within these 120 ms, the coroutine is cancelled and
            // restarted, so only the last change requests focus.
            delay(120)
            // Focus goes to the play/pause button, the same target that VODCenterControls picks on
            // its own first composition.
            centerFocusRequester.requestFocus()
        }
    }

    // Базовая позиция для перемотки кнопками
    val effPos = liveOffset ?: position

    // Обработчики seek для кнопок
    val safeSeekBack: () -> Unit = {
        if (seekOverride != null) seekOverride(-10_000L)
        else onSeek((effPos - 10_000).coerceAtLeast(0))
    }
    // The absolute forward target is capped at duration when duration is known. Example: effPos
    // 95000 with duration 100000 gives onSeek(100000).
    val safeSeekForward: () -> Unit = {
        if (seekOverride != null) seekOverride(10_000L)
        else onSeek(if (duration > 0) (effPos + 10_000).coerceAtMost(duration) else effPos + 10_000)
    }
    // The caller's modifier is applied before fillMaxSize and padding. Each child then aligns
    // inside the padded area: top bar TopStart, centre row Center, slider column BottomCenter at
    // full width.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 32.dp)
    ) {
        // TOP CONTROLS (название + описание + audio + live + subtitles)
        VODTopControls(
            title = title,
            subtitle = subtitle,
            leading = leading,
            onBack = onNavigateBack,
            onGoLive = onGoLive,
            requesterUp = topFocusRequester,
            requesterDown = sliderFocusRequester,
            onAudio = onAudio,
            showAudio = showAudio,
            onSubtitles = onSubtitles,
            showSubtitles = showSubtitles,
            modifier = Modifier.align(Alignment.TopStart)
        )

        // CENTER CONTROLS (play/pause, rewind, forward)
        VODCenterControls(
            isPlaying = isPlaying,
            onPlayPause = onPlayPause,
            onSeekBack = safeSeekBack,
            onSeekForward = safeSeekForward,
            requesterUp = sliderFocusRequester,
            requesterDown = centerFocusRequester,
            modifier = Modifier.align(Alignment.Center)
        )

        // BOTTOM CONTROLS (seekbar + time)
        VODBottomControls(
            position = position,
            duration = duration,
            seekBase = effPos,
            onSeek = onSeek,
            seekOverride = seekOverride,
            requesterSelf = sliderFocusRequester,
            requesterUp = centerFocusRequester,
            requesterDown = topFocusRequester,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        )
    }
}

/**
 * Builds the top bar: back button, a weighted title column, the optional leading slot, then
 * optional audio, live, and optional subtitles buttons. Only the live button is given a
 * FocusRequester and an explicit down target; the other buttons rely on default focus traversal.
 * Each button keeps its own focused flag from onFocusChanged and, while focused, adds a cyan
 * rounded border and tint and switches its icon to black.
 */
@Composable
private fun VODTopControls(
    title: String,
    subtitle: String,
    leading: (@Composable ((Modifier) -> Unit))?,
    onBack: () -> Unit,
    onGoLive: () -> Unit,
    requesterUp: FocusRequester,
    requesterDown: FocusRequester,
    onAudio: () -> Unit = {},
    showAudio: Boolean = false,
    extra: (() -> Unit)? = {},
    extraFlag: Boolean = false,
    onSubtitles: () -> Unit = {},
    showSubtitles: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Black at 80% alpha at the top fades to transparent, so the white text stays readable over
    // video.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.8f),
                        Color.Transparent
                    )
                )
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Кнопка назад
        val backFocused = remember { mutableStateOf(false) }
        // The highlight modifiers are inserted through then() only while backFocused is true, so
        // the unfocused button keeps its plain look.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(48.dp)
                .onFocusChanged { backFocused.value = it.isFocused }
                .then(
                    if (backFocused.value)
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                            .background(Color.Cyan.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                    else Modifier
                )
        ) {
            // A black tint when focused keeps the icon visible on the cyan fill; white is used
            // otherwise.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.sc_player_nav_back),
                modifier = Modifier.size(24.dp),
                tint = if (backFocused.value) Color.Black else Color.White
            )
        }
        // Adds 8 dp between the back button and the text column, on top of the column's own 12 dp
        // horizontal padding.
        Spacer(Modifier.width(8.dp))
        // Title + Subtitle
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        ) {
            // The subtitle sits above the title on a single line; with the default empty string
            // the Text is still composed.
            Text(
                text = subtitle,
                color = Color(0xFFFFC857),
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The title may wrap to two lines before it is ellipsized; the weight(1f) column takes
            // whatever width the buttons leave.
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Дополнительный слот справа от заголовка
        leading?.invoke(Modifier)
        // Audio cycle
        if (showAudio) {
            // Remembered inside the if, so this flag exists only while showAudio is true; hiding
            // and showing the button again starts it at false.
            val focused = remember { mutableStateOf(false) }
            // No FocusRequester here, so this button is reached only by default left/right
            // traversal within the row.
            IconButton(
                onClick = onAudio,
                modifier = Modifier
                    .size(48.dp)
                    .onFocusChanged { focused.value = it.isFocused }
                    .then(
                        if (focused.value)
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                                .background(Color.Cyan.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        else Modifier
                    )
            ) {
                // The description comes from a string resource, so it follows the app locale.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = stringResource(R.string.sc_player_player_select_audio),
                    modifier = Modifier.size(24.dp),
                    tint = if (focused.value) Color.Black else Color.White
                )
            }
        }
        // Переход в прямой эфир
        val liveFocused = remember { mutableStateOf(false) }
        // Carries requesterUp, which the parent passes as topFocusRequester (the slider's down
        // target), and sends its own down move to requesterDown, the slider.
        IconButton(
            onClick = onGoLive,
            modifier = Modifier
                .focusRequester(requesterUp)
                .focusProperties { down = requesterDown }
                .size(48.dp)
                .onFocusChanged { liveFocused.value = it.isFocused }
                .then(
                    if (liveFocused.value)
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                            .background(Color.Cyan.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                    else Modifier
                )
        ) {
            // The icon follows the same black-on-focus tint rule as the other top buttons.
            Icon(
                imageVector = Icons.Default.LiveTv,
                contentDescription = "В эфир",
                modifier = Modifier.size(24.dp),
                tint = if (liveFocused.value) Color.Black else Color.White
            )
        }
        // Subtitles cycle
        if (showSubtitles) {
            // Per-button focus flag, reset whenever showSubtitles hides the button.
            val focused = remember { mutableStateOf(false) }
            // Like the audio button, it is reached only through default focus traversal.
            IconButton(
                onClick = onSubtitles,
                modifier = Modifier
                    .size(48.dp)
                    .onFocusChanged { focused.value = it.isFocused }
                    .then(
                        if (focused.value)
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                                .background(Color.Cyan.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        else Modifier
                    )
            ) {
                // The icon follows the same black-on-focus tint rule as the other top buttons.
                Icon(
                    imageVector = Icons.Default.Subtitles,
                    contentDescription = stringResource(R.string.sc_player_player_select_subtitles),
                    modifier = Modifier.size(24.dp),
                    tint = if (focused.value) Color.Black else Color.White
                )
            }
        }
    }
}

/**
 * Builds the centre row of round buttons. Only play/pause registers a FocusRequester
 * (requesterDown, which the parent passes as centerFocusRequester). All three buttons send their
 * down move to requesterUp, which the parent passes as the slider's requester.
 */
@Composable
private fun VODCenterControls(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    requesterUp: FocusRequester,
    requesterDown: FocusRequester,
    modifier: Modifier = Modifier
) {
    // Автофокус на play/pause при открытии VOD
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this row enters composition, so focus lands on
        // play/pause 120 ms after the controls appear.
        delay(120)
        // requesterDown belongs to the play/pause button in this row.
        requesterDown.requestFocus()
    }

    // One flag per button, written by onFocusChanged and read to swap in the circular highlight
    // and black icon tint.
    val focusedPlay = remember { mutableStateOf(false) }
    // Focus flag for the rewind button.
    val focusedBack = remember { mutableStateOf(false) }
    // Focus flag for the forward button.
    val focusedFwd  = remember { mutableStateOf(false) }

    // Centred as a group with 24 dp gaps; play/pause is larger (72 dp) than the side buttons (56
    // dp).
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rewind 10s
        IconButton(
            onClick = onSeekBack,
            modifier = Modifier
                .focusProperties {
                    // вниз — на полосу перемотки
                    down = requesterUp
                }
                .size(56.dp)
                .onFocusChanged { focusedBack.value = it.isFocused }
                .then(
                    if (focusedBack.value)
                        Modifier
                            .clip(CircleShape)
                            .border(2.dp, Color.Cyan, CircleShape)
                            .background(Color.Cyan.copy(alpha = 0.18f), CircleShape)
                    else Modifier
                )
        ) {
            // Pressing this button runs onSeekBack, which the parent builds as a 10-second step
            // back.
            Icon(
                imageVector = Icons.Default.Replay10,
                contentDescription = stringResource(R.string.sc_player_player_backward),
                modifier = Modifier.size(32.dp),
                tint = if (focusedBack.value) Color.Black else Color.White
            )
        }
        // Play / Pause
        IconButton(
            onClick = onPlayPause,
            modifier = Modifier
                .focusRequester(requesterDown)
                .focusProperties {
                    // requesterUp is the slider's requester, so down from play/pause goes to the
                    // seek bar.
                    down = requesterUp
                }
                .size(72.dp)
                .onFocusChanged { focusedPlay.value = it.isFocused }
                .then(
                    if (focusedPlay.value)
                        Modifier
                            .clip(CircleShape)
                            .border(2.dp, Color.Cyan, CircleShape)
                            .background(Color.Cyan.copy(alpha = 0.18f), CircleShape)
                    else Modifier
                )
        ) {
            // Both the icon and its description switch on isPlaying: the Pause icon while playing,
            // PlayArrow otherwise.
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) stringResource(R.string.sc_player_player_pause) else stringResource(R.string.sc_player_player_play),
                modifier = Modifier.size(56.dp),
                tint = if (focusedPlay.value) Color.Black else Color.White
            )
        }
        // Forward 10s
        IconButton(
            onClick = onSeekForward,
            modifier = Modifier
                .focusProperties {
                    // вниз — на полосу перемотки
                    down = requesterUp
                }
                .size(56.dp)
                .onFocusChanged { focusedFwd.value = it.isFocused }
                .then(
                    if (focusedFwd.value)
                        Modifier
                            .clip(CircleShape)
                            .border(2.dp, Color.Cyan, CircleShape)
                            .background(Color.Cyan.copy(alpha = 0.18f), CircleShape)
                    else Modifier
                )
        ) {
            // Pressing this button runs onSeekForward, a 10-second forward step capped at duration
            // when duration is known.
            Icon(
                imageVector = Icons.Default.Forward10,
                contentDescription = stringResource(R.string.sc_player_player_forward),
                modifier = Modifier.size(32.dp),
                tint = if (focusedFwd.value) Color.Black else Color.White
            )
        }
    }
}

/**
 * Builds the seek slider and the time row. In normal mode the slider follows position / duration.
 * A drag, or a left/right key press, puts it into a waiting state (remoteSeeking with isDragging).
 * In that state the slider and the left time label stay on the chosen target until position comes
 * within 1500 ms of it, 8 s pass, or focus leaves the slider.
 */
@Composable
private fun VODBottomControls(
    position: Long,
    duration: Long,
    seekBase: Long,
    onSeek: (Long) -> Unit,
    seekOverride: ((Long) -> Long)?,
    requesterSelf: FocusRequester,
    requesterUp: FocusRequester,
    requesterDown: FocusRequester,
    modifier: Modifier = Modifier
) {
    // Transparent at the top to 80% black at the bottom, the reverse of the top bar's gradient.
    Column(
        modifier = modifier
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.8f)
                    )
                )
            )
            .padding(16.dp)
    ) { 
        // Holds a fraction from 0 to 1, not milliseconds; it is converted using duration.
        val sliderPosition = remember { mutableFloatStateOf(0f) }
        // While true, position updates no longer move the slider, and the left label shows the
        // target instead of position.
        val isDragging = remember { mutableStateOf(false) }
        // Target time in milliseconds of the latest drag or key seek; the arrival check compares
        // position against it.
        val tapSeekPreviewPosition = remember { mutableLongStateOf(0L) }

        // Фокус — как у кнопок: голубой контур/лёгкий фон, когда на слайдере
        val sliderFocused = remember { mutableStateOf(false) }

        // Ожидание завершения seek, запущенного с полосы перемотки
        val remoteSeeking = remember { mutableStateOf(false) }
        // A counter that only grows; as a key of the timeout effect it restarts the 8-second wait
        // after every new drag or key seek.
        val focusedTickRemaining = remember { mutableIntStateOf(0) }
        // Lets the timeout coroutine read the latest position after its delay instead of the value
        // captured when it started.
        val currentPosition = rememberUpdatedState(position)
        // Сброс ожидания seek по таймауту
        LaunchedEffect(remoteSeeking.value, focusedTickRemaining.value) {
            // When this key changes, the previous wait is cancelled, so the timer runs only for
            // the newest seek.
            if (remoteSeeking.value) {
                // If position reaches the target first, the other effect sets remoteSeeking to
                // false. That changes a key, so this coroutine is cancelled before it fires.
                delay(8_000L)
                // Timeout reached: the target is dropped and the slider goes back to following the
                // player.
                remoteSeeking.value = false
                // Clearing isDragging also switches the left label back to position.
                isDragging.value = false
                // The slider snaps to the player's latest position; with duration 0 it goes to 0.
                sliderPosition.floatValue = if (duration > 0)
                    (currentPosition.value.toFloat() / duration).coerceIn(0f, 1f) else 0f
            }
        }
        // Плеер дошёл до цели — ожидание снято; иначе слайдер следует за позицией
        LaunchedEffect(position, duration) {
            // Runs whenever position or duration changes. Example: target 60000, position 59200,
            // difference 800 < 1500, so the wait ends.
            if (remoteSeeking.value && abs(position - tapSeekPreviewPosition.longValue) < 1500L) {
                // The target was reached, so the slider goes back to normal mode.
                remoteSeeking.value = false
                // With isDragging cleared, the check below lets the slider follow position again
                // in this same pass.
                isDragging.value = false
            }
            // While dragging, or when duration is 0, the slider is left where it is.
            if (!isDragging.value && duration > 0) {
                // Example: position 30000 with duration 120000 gives 0.25; the result is clamped
                // to 0..1 in case position passes duration.
                sliderPosition.floatValue = (position.toFloat() / duration).coerceIn(0f, 1f)
            }
        }
        // A drag cancels any pending wait and stores fraction × duration as the preview (0.5 ×
        // 120000 = 60000). On release, onSeek gets that absolute value even when seekOverride is
        // set. isDragging stays true so the label keeps showing the target.
        Slider(
            value = sliderPosition.floatValue,
            onValueChange = { newFraction ->
                remoteSeeking.value = false
                focusedTickRemaining.intValue = focusedTickRemaining.intValue + 1
                sliderPosition.floatValue = newFraction
                isDragging.value = true
                tapSeekPreviewPosition.longValue = (newFraction * duration).toLong()
            },
            onValueChangeFinished = {
                isDragging.value = true // время остаётся на выбранной цели
                remoteSeeking.value = true // ждём, пока плеер дойдёт до цели
                focusedTickRemaining.intValue = focusedTickRemaining.intValue + 1
                onSeek((sliderPosition.floatValue * duration).toLong())
            },
            modifier = Modifier
                .focusRequester(requesterSelf)
                .focusProperties {
                    // вверх/вниз — явно по кнопкам
                    up = requesterUp
                    // Down from the slider goes to the live button in the top bar
                    // (topFocusRequester).
                    down = requesterDown
                }
                .onFocusChanged {
                    // Drives the cyan border and background drawn further down this modifier
                    // chain.
                    sliderFocused.value = it.isFocused
                    // Ушли со слайдера во время seek — слайдер возвращается к позиции плеера
                    if (!it.isFocused && remoteSeeking.value) {
                        // Leaving the slider while waiting ends the wait at once instead of after
                        // the timeout.
                        remoteSeeking.value = false
                        isDragging.value = false
                        // Snaps to the position from the most recent composition; with duration 0
                        // it goes to 0.
                        sliderPosition.floatValue = if (duration > 0)
                            (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
                    }
                }
                .onPreviewKeyEvent { ev ->
                    // Перемотка пультом влево/вправо шагом 10 с
                    val step = when (ev.key) {
                        // Only left and right are handled; any other key returns false, so up/down
                        // focus moves and select still work.
                        Key.DirectionLeft -> -10_000L
                        // Right is a 10-second step forward, the same size as the centre forward
                        // button.
                        Key.DirectionRight -> 10_000L
                        else -> return@onPreviewKeyEvent false
                    }
                    // KeyUp for left/right is consumed too but does nothing. Each KeyDown,
                    // including repeats while the key is held, seeks once.
                    if (ev.type == KeyEventType.KeyDown) {
                        // With seekOverride, the target is whatever it returns for the relative
                        // step, and onSeek is not called.
                        val target = if (seekOverride != null) {
                            // The return value is treated as an absolute time in milliseconds and
                            // drives the preview below.
                            seekOverride(step)
                        } else {
                            // While waiting, steps chain from the last target, so quick presses
                            // add up: preview 60000, right gives 70000, right again gives 80000.
                            // The target is clamped to 0..duration; with duration 0 or less it is
                            // always 0.
                            val base = if (remoteSeeking.value) tapSeekPreviewPosition.longValue else seekBase
                            (base + step).coerceIn(0L, duration.coerceAtLeast(0L)).also { onSeek(it) }
                        }
                        // Stored so the arrival check in the position effect and the time label
                        // both use this target.
                        tapSeekPreviewPosition.longValue = target
                        // Example: target 70000 with duration 140000 puts the slider at 0.5.
                        sliderPosition.floatValue = if (duration > 0)
                            (target.toFloat() / duration).coerceIn(0f, 1f) else 0f
                        // Freezes the slider and label at the target until the wait ends.
                        isDragging.value = true
                        // Starts the wait that the arrival check, the timeout, or a focus loss
                        // will end.
                        remoteSeeking.value = true
                        // Restarts the 8-second timeout for this key press.
                        focusedTickRemaining.intValue = focusedTickRemaining.intValue + 1
                    }
                    // Consuming left/right here stops the Slider's own key handling from moving it
                    // again.
                    true
                }
                .fillMaxWidth()
                .border(
                    width = if (sliderFocused.value) 2.dp else 0.dp,
                    color = if (sliderFocused.value) Color.Cyan else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .background(
                    if (sliderFocused.value)
                        Color.Cyan.copy(alpha = 0.18f)
                    else 
                        Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .height(32.dp),
            enabled = duration > 0,
            colors = SliderDefaults.colors(
                thumbColor = Color.Cyan,
                activeTrackColor = Color.Cyan,
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            )
        )
        
        // 8 dp gap between the slider and the time row.
        Spacer(Modifier.height(8.dp))

        // Time — текущее (при перемотке — прицельная точка, подсвечена) и длительность
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // While dragging or waiting, the target is shown in bold cyan; otherwise position is
            // shown in white.
            Text(
                text = formatTime(if (isDragging.value) tapSeekPreviewPosition.longValue else position),
                color = if (isDragging.value) Color.Cyan else Color.White,
                fontSize = 14.sp,
                fontWeight = if (isDragging.value) FontWeight.Bold else FontWeight.Normal
            )
            // Shows the total length; with duration 0 it reads 00:00.
            Text(
                text = formatTime(duration),
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Turns milliseconds into H:MM:SS when there is at least one hour, otherwise MM:SS.
 */
private fun formatTime(timeMs: Long): String {
    // Integer division drops the leftover milliseconds, so 82999 gives 82 seconds.
    val totalSeconds = timeMs / 1000
    // Example: 4942000 ms is 4942 s, which gives 1 hour.
    val hours = totalSeconds / 3600
    // The modulo keeps minutes within 0..59: (4942 % 3600) / 60 = 22.
    val minutes = (totalSeconds % 3600) / 60
    // 4942 % 60 = 22, so the example prints 1:22:22.
    val seconds = totalSeconds % 60

    // The hour field is left out entirely below one hour, not shown as 0.
    return if (hours > 0) {
        // Hours have no padding; minutes and seconds are padded to two digits.
        String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds) // 1:01:22
    } else {
        // Below one hour both fields are padded: 82 s gives 01:22.
        String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)         // 01:22
    }
}
