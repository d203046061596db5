/*
 * When a Compose effect is disposed, removes the layout-change listener from the TextureView, but
 * only when mobileFill is set.
 */
package com.zalnovik.app.ui.screens

import android.view.TextureView
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class LayoutChangeDisposable(
    private val mobileFill: Boolean,
    private val textureView: TextureView,
    private val listener: View.OnLayoutChangeListener,
    ) : DisposableEffectResult {
    public override fun dispose() {
            if (mobileFill) {
                textureView.removeOnLayoutChangeListener(listener)
            }
    }
}
