/*
 * Declares a focus-tracking contract for D-Pad screens and supplies one shared instance to a
 * composition subtree. GoogleTVFocusProvider creates a GoogleTVFocusManagerImpl and publishes it
 * through LocalGoogleTVFocusManager. useGoogleTVFocusManager and GoogleTVFocusableContainer read
 * it back, so they must run inside that provider. Each container registers its FocusGroup with the
 * manager when composed and records the group id as the current focus whenever it gains focus. The
 * key-handler modifier, grid and carousel are layout and input helpers that do not touch the
 * manager.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Google TV focus management system
 */
interface GoogleTVFocusManager {
    
    // Focus request and navigation
    fun requestFocus(componentId: String): Boolean
    fun moveFocus(direction: FocusDirection): Boolean
    fun getCurrentFocus(): String?
    
    // State persistence
    fun saveFocusState(groupId: String)
    fun restoreFocusState(groupId: String): Boolean
    
    // Focus group management
    fun setFocusGroup(group: FocusGroup)
    /**
     * GoogleTVFocusManagerImpl keeps a single trap id, so a second trapFocus call replaces the
     * first.
     */
    fun trapFocus(groupId: String)
    fun releaseFocusTrap()
}

/**
 * Google TV focus handling using Jetpack Compose
 * Handles D-Pad navigation with focus tracking
 */

val LocalGoogleTVFocusManager: ProvidableCompositionLocal<GoogleTVFocusManager> = compositionLocalOf<GoogleTVFocusManager> {
    // There is no default: reading the local outside GoogleTVFocusProvider throws
    // IllegalStateException.
    error("GoogleTVFocusManager not provided")
}

@Composable
fun GoogleTVFocusProvider(content: @Composable () -> Unit) {
    // remember keeps the same manager across recompositions, so saved focus states and groups last
    // until the provider leaves the composition.
    val manager = remember { GoogleTVFocusManagerImpl() }
    CompositionLocalProvider(LocalGoogleTVFocusManager provides manager) {
        content()
    }
}

@Composable
fun useGoogleTVFocusManager(): GoogleTVFocusManager = LocalGoogleTVFocusManager.current

/**
 * Modifier for handling Google TV D-Pad key events
 */
@Composable
fun Modifier.googleTVKeyHandler(
    onKeyEvent: (KeyEvent) -> Boolean = { false }
): Modifier {
    // Keyed on onKeyEvent, so a new callback instance rebuilds the handler; returning true
    // consumes the event, and the default false lets it propagate.
    val handler = remember(onKeyEvent) { { keyEvent: KeyEvent -> onKeyEvent(keyEvent) } }
    return this.onKeyEvent(handler)
}

/**
 * Composable for making elements focusable in Google TV
 */
@Composable
fun GoogleTVFocusableContainer(
    modifier: Modifier = Modifier,
    group: FocusGroup? = null,
    onFocusChange: (Boolean) -> Unit = {},
    content: @Composable () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val manager = useGoogleTVFocusManager()
    var isFocused by remember { mutableStateOf(false) }

    // Runs when the container enters composition and again whenever group changes by data-class
    // equality; a null group skips both registration and initial focus.
    LaunchedEffect(group) {
        group?.let {
            manager.setFocusGroup(it)
            if (it.isDefault) {
                focusRequester.requestFocus()
            }
        }
    }

    // focusRequester and onFocusChanged come before focusable so that both attach to this
    // container's own focus target.
    val focusModifier = modifier
        .focusRequester(focusRequester)
        .onFocusChanged { focusState ->
            isFocused = focusState.isFocused
            onFocusChange(focusState.isFocused)
            // The manager receives the group id, not a component id, and nothing is reported on
            // focus loss, so getCurrentFocus keeps the last focused group after blur.
            if (focusState.isFocused && group != null) {
                manager.requestFocus(group.id)
            }
        }
        .focusable()

    Box(modifier = focusModifier) {
        content()
    }
}

/**
 * Grid for Google TV content navigation
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GoogleTVGrid(
    modifier: Modifier = Modifier,
    columns: Int = 3,
    spacing: Dp = 16.dp,
    content: @Composable () -> Unit
) {
    // Children fill rows of [columns] items, with the given spacing between rows and columns.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        maxItemsInEachRow = columns
    ) {
        content()
    }
}

/**
 * Carousel for Google TV horizontal browsing
 */
@Composable
fun GoogleTVCarousel(
    modifier: Modifier = Modifier,
    spacing: Dp = 16.dp,
    content: @Composable () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}
