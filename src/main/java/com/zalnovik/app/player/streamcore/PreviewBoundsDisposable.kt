package com.zalnovik.app.player.streamcore

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.LayoutCoordinates

class PreviewBoundsDisposable(
    private val onPreviewBounds: (LayoutCoordinates?) -> Unit,
) : DisposableEffectResult {
    /** Clears the reported preview bounds when the effect leaves composition. */
    override fun dispose() {
        // Passing null tells the owner the preview no longer has bounds.
        onPreviewBounds(null)
    }
}
