/*
 * When the effect leaves composition, detaches the TextureView listener first, so no callback can
 * store a new Surface after cleanup. It then clears activeSurface before releasing the Surface,
 * and swallows any failures.
 */
package com.zalnovik.app.ui.screens

import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class SurfaceReleaseDisposable(
    val `$this$DisposableEffect`: DisposableEffectScope,
    private val textureView: TextureView,
    private val activeSurface: MutableState<Surface?>,
    ) : DisposableEffectResult {
    public override fun dispose() {
            runCatching { textureView.surfaceTextureListener = null }
            val surface = activeSurface.value
            activeSurface.value = null
            runCatching { surface?.release() }
    }}
