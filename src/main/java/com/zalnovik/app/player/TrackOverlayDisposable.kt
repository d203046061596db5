package com.zalnovik.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Clears the tracked overlay when the effect leaves composition. */
class TrackOverlayDisposable<T>(
    private val onTrackOverlay: (T?) -> Unit,
) : DisposableEffectResult {
    /**
     * Passing null clears the overlay so no stale one outlives the effect.
     */
    override fun dispose() = onTrackOverlay(null)
}
