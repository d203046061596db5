/*
 * Handles remote key events for a recommendation banner. All state lives in MutableState holders
 * passed in, so values written here persist across events and are shared with the composable that
 * owns them. A center key-up opens the movie, a quick run of center key-downs unlocks the banner
 * controls, Right moves to the next banner under a throttle, and Down first unlocks the controls,
 * then relocks them and moves focus below.
 */
package com.zalnovik.app.ui.screens

import android.os.SystemClock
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

internal class RecommendationCarouselKeyHandler(
    private val focusRequester: FocusRequester,
    private val current: HomeBanner,
    private val banners: List<HomeBanner>,
    private val downFocusRequester: FocusRequester?,
    private val bannerControlsUnlocked: MutableState<Boolean>,
    private val centerLongPressTriggered: MutableState<Boolean>,
    private val centerKeyDownRepeats: MutableState<Int>,
    private val lastCenterKeyDownAt: MutableState<Long>,
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie,
    private val lastManualBannerSwitchAt: MutableState<Long>,
    private val videoReady: MutableState<Boolean>,
    private val videoFailed: MutableState<Boolean>,
    private val playbackSession: HomeBannerPlaybackSession,
    private val safeIndex: Int,
    private val selectedIndex: MutableState<Int>
) : (KeyEvent) -> Boolean {

    /**
     * The checks run in order (unlocked passthrough, Back relock, center key-up, then key-down
     * dispatch), so moving one changes which rule wins.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val isCenterKey = event.key == Key.Enter ||
            event.key == Key.NumPadEnter ||
            event.key == Key.DirectionCenter

        // While controls are unlocked, center and left/right go to the focused control instead of
        // switching banners or opening details, except the key-up that ends the long press.
        val isLongPressKeyUp = isCenterKey &&
            event.type == KeyEventType.KeyUp &&
            centerLongPressTriggered.value
        if (!isLongPressKeyUp && bannerControlsUnlocked.value && (isCenterKey || event.key == Key.DirectionRight || event.key == Key.DirectionLeft)) {
            return false
        }

        // Back while unlocked relocks the controls and pulls focus back to the banner, and is
        // consumed so outer handlers do not see it.
        if (bannerControlsUnlocked.value &&
            event.key == Key.Back &&
            event.type == KeyEventType.KeyDown
        ) {
            bannerControlsUnlocked.value = false
            safeRequestFocusFromHome(focusRequester, source = "hero_controls_back")
            return true
        }

        // Reaching here means either the long-press key-up or a locked banner, so only a short
        // press opens the movie. The key-up is consumed in both cases.
        if (isCenterKey && event.type == KeyEventType.KeyUp) {
            val isLongPressAction = centerLongPressTriggered.value
            val shouldOpenDetails = !isLongPressAction &&
                !bannerControlsUnlocked.value
            centerKeyDownRepeats.value = 0
            // Zeroing the timestamp makes the next center key-down fall outside the 450 ms window,
            // so a key-up always breaks a repeat streak.
            lastCenterKeyDownAt.value = 0L
            centerLongPressTriggered.value = false

            if (shouldOpenDetails) {
                val analyticsSource = "recommendation_banner_${current.id}"
                try {
                    onMovieClick(movie)
                } catch (error: Exception) {
                    Log.e("HomeScreen", "Ошибка клика: $analyticsSource", error)
                }
            }
            return true
        }

        // Any other key-up is left unconsumed.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            // Left is not consumed, so it can move focus elsewhere.
            Key.DirectionLeft -> false
            Key.DirectionRight -> {
                // With one banner there is nothing to switch to, so Right propagates instead.
                if (banners.size <= 1) {
                    false
                } else {
                    val now = SystemClock.uptimeMillis()
                    // Presses within 500 ms of the last switch are swallowed without switching,
                    // e.g. switches at 1000 and 1300 ms leave the second ignored. The video flags
                    // are cleared before nextBanner so the new banner starts from not-ready.
                    if (now - lastManualBannerSwitchAt.value >= 500L) {
                        lastManualBannerSwitchAt.value = now
                        videoReady.value = false
                        videoFailed.value = false
                        nextBanner(playbackSession, safeIndex, banners, selectedIndex)
                    }
                    true
                }
            }

            Key.DirectionDown -> {
                if (!bannerControlsUnlocked.value) {
                    bannerControlsUnlocked.value = true
                    true
                } else {
                    // The second Down relocks, clears long-press tracking and returns the focus
                    // request's result, or false when there is no down target.
                    bannerControlsUnlocked.value = false
                    centerLongPressTriggered.value = false
                    centerKeyDownRepeats.value = 0
                    downFocusRequester?.let { requester ->
                        safeRequestFocusFromHome(
                            requester,
                            source = "recommendation_to_discovery"
                        )
                    } ?: false
                }
            }

            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                // Repeated center key-downs within 450 ms count as a long press and unlock the banner controls.
                val now = SystemClock.uptimeMillis()
                // With key-downs at 0, 300 and 600 ms, repeats go 0, 1, 2, so the third one
                // triggers the unlock. A gap over 450 ms resets the count.
                if (now - lastCenterKeyDownAt.value <= 450L) {
                    centerKeyDownRepeats.value += 1
                } else {
                    centerKeyDownRepeats.value = 0
                    centerLongPressTriggered.value = false
                }
                lastCenterKeyDownAt.value = now
                if (centerKeyDownRepeats.value >= 2) {
                    centerLongPressTriggered.value = true
                    bannerControlsUnlocked.value = true
                    centerKeyDownRepeats.value = 0
                }
                true
            }

            else -> false
        }
    }
}
