/*
 * Handles key-downs for the watch action under a recommendation banner. Up and Left send focus
 * back to the banner, Down sends it to the section below, and center keys call onMovieClick.
 * Directional moves relock the banner controls only when the focus request succeeds, and Right is
 * left unconsumed.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.viewmodel.HomeBanner

internal class WatchKeyHandler(
    private val focusRequester: FocusRequester,
    private val downFocusRequester: FocusRequester?,
    private val current: HomeBanner,
    private val bannerControlsUnlocked: MutableState<Boolean>,
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-ups are never consumed here.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                val focused = safeRequestFocusFromHome(
                    focusRequester,
                    source = "watch_to_recommendation"
                )
                // Up is consumed even if focus fails, and the controls then stay unlocked.
                if (focused) {
                    bannerControlsUnlocked.value = false
                }
                true
            }

            Key.DirectionDown -> {
                // With no down target, focused is false, so Down is consumed without changing the
                // unlock flag.
                val focused = downFocusRequester?.let { requester ->
                    safeRequestFocusFromHome(requester, source = "watch_to_discovery")
                } ?: false
                if (focused) {
                    bannerControlsUnlocked.value = false
                }
                true
            }

            Key.DirectionLeft -> {
                val focused = safeRequestFocusFromHome(
                    focusRequester,
                    source = "watch_to_recommendation_left"
                )
                if (focused) {
                    bannerControlsUnlocked.value = false
                }
                true
            }

            // An exception from the click callback is logged, not rethrown, and the key is
            // consumed either way.
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                val analyticsSource = "recommendation_watch_key_${current.id}"
                try {
                    onMovieClick(movie)
                } catch (error: Exception) {
                    Log.e("HomeScreen", "Ошибка клика: $analyticsSource", error)
                }
                true
            }

            else -> false
        }
    }
}
