/*
 * Draws a live-TV player overlay driven by a D-pad or remote: a top strip with a back button and
 * the title, a red live badge at the top right, and a bottom column of focusable icon buttons plus
 * an optional caller-supplied channel-list slot. The root fades with controlsVisible instead of
 * leaving composition, so each child also checks that flag to refuse focus and clicks while
 * hidden. The bottom column remembers by index which control last held focus. An effect puts focus
 * back on that control, or on play/pause, whenever visibility, channel, sidebar state or the
 * available options change.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.R
import kotlinx.coroutines.delay

/**
 * Only lays out the three overlays in one Box and passes callbacks and flags through, so all
 * behavior lives in the private composables below. The has* flags default to false, which leaves
 * the language and subtitle buttons dimmed and unfocusable unless the caller turns them on.
 */
@Composable
fun LiveTVPlayerControls(
    content: ContentDetails,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onNavigateBack: () -> Unit,
    onChannelsClick: () -> Unit = {},
    isChannelSidebarVisible: Boolean = false,
    controlsVisible: Boolean = true,
    onLanguageClick: () -> Unit = {},
    onExtraAction: () -> Unit = {},
    onSubtitleClick: () -> Unit = {},
    hasLanguages: Boolean = false,
    hasMoreOptions: Boolean = false,
    hasSubtitles: Boolean = false,
    onMoreClick: () -> Unit = {},
    channelIndex: Int = 0,
    channelSidebar: (@Composable (Modifier) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Fade the controls in and out with their visibility
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (controlsVisible) 1f else 0f,
        animationSpec = tween(300)
    )

    // Alpha fades the children visually but keeps them composed, laid out and touchable. That is
    // why controlsVisible is also handed down, so the children can gate focus and clicks
    // themselves.
    Box(
        modifier = modifier.alpha(backgroundAlpha),
        contentAlignment = Alignment.TopStart
    ) {
        // Top gradient overlay
        LiveTVTopControls(
            title = content.title,
            controlsVisible = controlsVisible,
            onNavigateBack = onNavigateBack,
            isChannelSidebarVisible = isChannelSidebarVisible,
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
        )

        // "LIVE TV" indicator
        LiveTVIndicator(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 16.dp, end = 16.dp)
        )

        // Bottom overlay with controls
        LiveTVBottomControls(
            channelSidebar = channelSidebar,
            channelIndex = channelIndex,
            isPlaying = isPlaying,
            onPlayPause = onPlayPause,
            onChannelsClick = onChannelsClick,
            onLanguageClick = onLanguageClick,
            onSubtitleClick = onSubtitleClick,
            onExtraAction = onExtraAction,
            hasLanguages = hasLanguages,
            hasMoreOptions = hasMoreOptions,
            hasSubtitles = hasSubtitles,
            onMoreClick = onMoreClick,
            isChannelSidebarVisible = isChannelSidebarVisible,
            controlsVisible = controlsVisible,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
        )
    }
}

@Composable
private fun LiveTVTopControls(
    title: String,
    controlsVisible: Boolean,
    onNavigateBack: () -> Unit,
    isChannelSidebarVisible: Boolean,
    modifier: Modifier = Modifier
) {
    // Gradient runs from 80% black at the top edge to transparent, keeping the white title
    // readable over video.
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
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Hide back button when channel sidebar is visible
        if (!isChannelSidebarVisible) {
            // Remembered inside the if, so when the sidebar opens and the button leaves
            // composition this state is dropped, and it starts again at false when the button
            // returns.
            val backFocused = remember { mutableStateOf(false) }

            // Both the click guard and canFocus follow controlsVisible, so while the overlay sits
            // at zero alpha the button can be neither focused nor triggered by a tap.
            IconButton(
                onClick = { if (controlsVisible) onNavigateBack() },
                modifier = Modifier
                    .size(48.dp)
                    .focusProperties { canFocus = controlsVisible }
                    .onFocusChanged { backFocused.value = it.isFocused }
                    .then(
                        if (backFocused.value)
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                                .background(
                                    Color.Cyan.copy(alpha = 0.18f),
                                    RoundedCornerShape(8.dp)
                                )
                        else Modifier
                    )
            ) {
                // The tint flips to black on focus to contrast with the cyan highlight behind the
                // icon.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.sc_player_cd_back),
                    modifier = Modifier.size(24.dp),
                    tint = if (backFocused.value) Color.Black else Color.White
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))

        // weight(1f) gives the title whatever width remains after the back button, the 8dp spacer
        // and the trailing 48dp spacer. Both spacers stay in place even when the back button is
        // hidden.
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )

        Spacer(modifier = Modifier.width(48.dp))
    }
}

/**
 * Indices 0–6 name the controls consistently across focusRequesters, enabledStates and the onFocus
 * callbacks: 0 play/pause, 1 channels, 2 language, 3 channel-list slot, 4 subtitles, 5 more, 6 the
 * last entry. Adding or reordering a control means updating all three in step.
 */
@Composable
private fun LiveTVBottomControls(
    channelSidebar: (@Composable (Modifier) -> Unit)?,
    channelIndex: Int,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onChannelsClick: () -> Unit,
    onLanguageClick: () -> Unit,
    onSubtitleClick: () -> Unit,
    onExtraAction: () -> Unit,
    hasLanguages: Boolean,
    hasMoreOptions: Boolean,
    hasSubtitles: Boolean,
    onMoreClick: () -> Unit,
    isChannelSidebarVisible: Boolean,
    controlsVisible: Boolean,
    modifier: Modifier = Modifier
) {
    val playPauseFocusRequester = remember { FocusRequester() }
    val channelsFocusRequester = remember { FocusRequester() }
    val languageFocusRequester = remember { FocusRequester() }
    val channelListFocusRequester = remember { FocusRequester() }
    val subtitleFocusRequester = remember { FocusRequester() }
    val moreFocusRequester = remember { FocusRequester() }
    val focusRequesters = remember { listOf(
        playPauseFocusRequester,
        channelsFocusRequester,
        languageFocusRequester,
        channelListFocusRequester,
        subtitleFocusRequester,
        moreFocusRequester,
        FocusRequester() // Placeholder for 7th button
    ) }
    // Holds the index of the control that last gained focus, starting at 0. rememberSaveable keeps
    // it across activity recreation, so focus can return to the same button afterwards.
    var lastFocusedControl by rememberSaveable { mutableIntStateOf(0) }

    // Rebuilt on every composition without remember, so it follows the current flags. The effect
    // below reads the copy captured by the composition that launched it. Entries 0–4 repeat the
    // enabled conditions given to the matching controls.
    val enabledStates = listOf(
        !isChannelSidebarVisible, // play/pause
        !isChannelSidebarVisible, // channels
        !isChannelSidebarVisible && hasLanguages,
        !isChannelSidebarVisible && channelSidebar != null,
        !isChannelSidebarVisible && hasSubtitles,
        !isChannelSidebarVisible && hasMoreOptions,
        false // and the 7th button
    )

    // Restore focus to the last focused control, or to the first enabled one
    LaunchedEffect(
        channelIndex,
        controlsVisible,
        isChannelSidebarVisible,
        hasLanguages,
        hasSubtitles,
        hasMoreOptions,
        channelSidebar != null
    ) {
        // There is nothing to focus while the overlay is hidden or while the sidebar holds focus.
        if (!controlsVisible || isChannelSidebarVisible) return@LaunchedEffect
        // Past the guard above the sidebar is closed, so entry 0 is true and the fallback resolves
        // to play/pause.
        val fallbackIndex = enabledStates.indexOfFirst { it }
        if (fallbackIndex < 0) return@LaunchedEffect
        // Example: focus was last on language (2) and hasLanguages turns false, so entry 2 is
        // false and focus goes to 0. If focus was last on subtitles (4) and hasSubtitles is still
        // true, it stays on 4. getOrNull keeps a stored index outside 0..6 from throwing.
        val targetIndex = if (enabledStates.getOrNull(lastFocusedControl) == true) {
            lastFocusedControl
        } else {
            fallbackIndex
        }
        // Writing the chosen index back makes the next run start from the control that actually
        // receives focus.
        lastFocusedControl = targetIndex
        // Focus is requested only after a short pause. If any key changes during the pause,
        // LaunchedEffect cancels this coroutine and the new run decides instead, so only the
        // latest state moves focus.
        delay(120)
        focusRequesters[targetIndex].requestFocus()
    }

    // Mirrors the top strip, with a gradient from transparent down to 80% black behind the column.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.8f)
                    )
                )
            )
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.align(Alignment.BottomStart),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // onFocus records this button's index so that the restore effect returns focus here.
            FocusableIconButton(
                controlsVisible = controlsVisible,
                onClick = onPlayPause,
                enabled = !isChannelSidebarVisible,
                requester = playPauseFocusRequester,
                onFocus = { lastFocusedControl = 0 }
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying)
                        stringResource(R.string.sc_player_player_pause)
                    else
                        stringResource(R.string.sc_player_player_play),
                    modifier = Modifier.size(28.dp),
                    tint = Color.White
                )
            }

            // Channels button
            FocusableIconButton(
                controlsVisible = controlsVisible,
                onClick = onChannelsClick,
                enabled = !isChannelSidebarVisible,
                requester = channelsFocusRequester,
                onFocus = { lastFocusedControl = 1 }
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.List,
                    contentDescription = stringResource(R.string.sc_player_open_channel_list),
                    modifier = Modifier.size(28.dp),
                    tint = Color.White
                )
            }

            // The tint repeats the enabled expression, so the icon dims to half alpha exactly when
            // the button cannot be focused or pressed.
            FocusableIconButton(
                controlsVisible = controlsVisible,
                onClick = onLanguageClick,
                enabled = !isChannelSidebarVisible && hasLanguages,
                requester = languageFocusRequester,
                onFocus = { lastFocusedControl = 2 }
            ) {
                Icon(
                    imageVector = Icons.Filled.Language,
                    contentDescription = stringResource(R.string.sc_player_player_select_language),
                    modifier = Modifier.size(28.dp),
                    tint = if (!isChannelSidebarVisible && hasLanguages) Color.White else Color.White.copy(
                        alpha = 0.5f
                    )
                )
            }

            // The slot receives a modifier that carries focus gating, the index-3 requester and
            // focus tracking. Restoring focus to the channel list depends on the caller applying
            // this modifier to a focusable element.
            if (channelSidebar != null) {
                channelSidebar(
                    Modifier
                        .focusProperties { canFocus = controlsVisible && !isChannelSidebarVisible }
                        .focusRequester(channelListFocusRequester)
                        .onFocusChanged {
                            if (it.isFocused) {
                                lastFocusedControl = 3
                            }
                        }
                )
            }

            // Subtitle button
            FocusableIconButton(
                controlsVisible = controlsVisible,
                onClick = onSubtitleClick,
                enabled = !isChannelSidebarVisible && hasSubtitles,
                requester = subtitleFocusRequester,
                onFocus = { lastFocusedControl = 4 }
            ) {
                Icon(
                    imageVector = Icons.Filled.ClosedCaption,
                    contentDescription = stringResource(R.string.sc_player_player_subtitle_settings),
                    modifier = Modifier.size(28.dp),
                    tint = if (!isChannelSidebarVisible && hasSubtitles) Color.White else Color.White.copy(
                        alpha = 0.5f
                    )
                )
            }

            // Two empty 56dp spacers, each the size of a FocusableIconButton, take up column
            // height after the subtitle button.
            Spacer(modifier = Modifier.size(56.dp))

            Spacer(modifier = Modifier.size(56.dp))
        }
    }
}

/**
 * Wraps IconButton for remote navigation. Focus is allowed only when the overlay is visible and
 * the control is enabled. Focus changes drive a cyan highlight and a scale animation and are
 * reported back through onFocus. D-pad center or Enter triggers onClick from the key handler.
 */
@Composable
private fun FocusableIconButton(
    controlsVisible: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    content: @Composable () -> Unit
) {
    val focused = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Scales the focused button to 110% over 180ms. Because it is applied in graphicsLayer, it
    // enlarges only the drawing and not the 56dp layout size, so neighbouring buttons do not
    // shift.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (focused.value) 1.1f else 1f,
        animationSpec = androidx.compose.animation.core.tween(180),
        label = "bottomIconScale"
    )

    IconButton(
        onClick = { if (controlsVisible) onClick() },
        modifier = Modifier
            .size(56.dp)
            .focusProperties { canFocus = controlsVisible && enabled }
            .focusRequester(requester)
            .onFocusChanged {
                // Every focus change updates the highlight flag, but onFocus fires only on gaining
                // focus, so losing focus never clears the remembered index.
                focused.value = it.isFocused
                if (it.isFocused) {
                    onFocus()
                }
            }
            .onKeyEvent { event ->
                if (!enabled || !controlsVisible) return@onKeyEvent false
                // Reached only when the control is enabled and the overlay is visible; otherwise
                // the line above returns false and the key passes on unhandled. Center and Enter
                // are treated alike.
                val isEnter = event.key == Key.DirectionCenter || event.key == Key.Enter
                when {
                    // The action fires on KeyDown, at the moment of the press, and the event is
                    // reported as handled.
                    isEnter && event.type == KeyEventType.KeyDown -> {
                        onClick()
                        true
                    }
                    // The release is consumed too, so neither half of a center or Enter press
                    // acted on here is passed on to other key handlers.
                    isEnter && event.type == KeyEventType.KeyUp -> {
                        // Consume KeyUp as well
                        true
                    }
                    else -> false
                }
            }
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (focused.value)
                    Modifier
                        .border(2.dp, Color.Cyan, RoundedCornerShape(8.dp))
                        .background(Color.Cyan.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                else
                    Modifier
                        .border(0.dp, Color.Transparent, RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            )
            .graphicsLayer { scaleX = scale; scaleY = scale },
        enabled = enabled
    ) {
        content()
    }
}

/**
 * Red rounded card with the localized live label. Its position comes from the caller's modifier,
 * which pins it to the top-right corner with 16dp padding.
 */
@Composable
private fun LiveTVIndicator(
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Red
        )
    ) {
        Text(
            text = stringResource(R.string.sc_player_player_live_tv),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
        )
    }
}
