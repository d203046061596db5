/*
 * Sets the archive overlay rules: what Back does in each state, hiding after 3 seconds of
 * inactivity, and which navigation input wakes the hidden overlay.
 */
package com.zalnovik.app.player

import kotlinx.coroutines.delay

internal const val ARCHIVE_OVERLAY_TIMEOUT_MS = 3_000L

internal fun premiumBackAction(
    archive: Boolean,
    selector: Boolean,
    controls: Boolean,
    playbackRequested: Boolean
): PremiumBackAction = when {
    // The order of these cases matters. Archive mode comes first, and if the selector is open
    // there, Back closes the selector before returning to the menu.
    archive && selector -> PremiumBackAction.CLOSE_SELECTOR
    archive -> PremiumBackAction.RETURN_TO_MENU
    selector -> PremiumBackAction.EXIT
    controls && playbackRequested -> PremiumBackAction.HIDE_CONTROLS
    else -> PremiumBackAction.SHOW_SELECTOR
}

/**
 * hide runs only after wait returns normally. If wait throws, for example on coroutine
 * cancellation, the overlay stays.
 */
internal suspend fun awaitArchiveInactivity(
    wait: suspend (Long) -> Unit = { delay(it) },
    hide: () -> Unit
) {
    wait(ARCHIVE_OVERLAY_TIMEOUT_MS)
    hide()
}

internal fun archiveWakeInput(
    archive: Boolean,
    selector: Boolean,
    controls: Boolean,
    navigation: Boolean
): Boolean = archive && !selector && !controls && navigation
