/*
 * Runs a banner video's TextureView in mobile-fill mode. It keeps one Surface for the current
 * SurfaceTexture in shared Compose state and re-applies applyCrop when the view resizes or frames
 * arrive. On the first qualifying frame it samples a 64x96 snapshot to detect letterbox bars and
 * raise mobileCropZoom, then sets mobileFrameVisible and calls onReady.
 */
package com.zalnovik.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.math.abs

internal class BannerSurfaceTextureListener(
    private val activeSurface: MutableState<Surface?>,
    private val mobileFill: Boolean,
    private val textureView: TextureView,
    private val sourceWidth: MutableState<Int>,
    private val sourceHeight: MutableState<Int>,
    private val mobileCropZoom: MutableState<Float>,
    private val session: HomeBannerPlaybackSession,
    private val lifecycleOwner: LifecycleOwner,
    private val onReady: () -> Unit,
    private val renderedFrameAvailable: MutableState<Boolean>,
    private val mobileFrameVisible: MutableState<Boolean>,
    private val initialCropInspected: MutableState<Boolean>,
    ) : TextureView.SurfaceTextureListener {
    public override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            val previous = activeSurface.value
            // Any older Surface is released first so activeSurface holds only one wrapper, and a
            // failing release is swallowed.
            if (previous != null && previous.isValid) runCatching { previous.release() }
            activeSurface.value = Surface(surface)
    }

    public override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            if (mobileFill) applyCrop(mobileFill, mobileCropZoom, textureView, sourceWidth.value, sourceHeight.value)
    }

    public override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            val ready = activeSurface.value
            activeSurface.value = null
            runCatching { ready?.release() }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
    }

    public override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            // Every guard must pass. Otherwise the frame is ignored and the check repeats on the
            // next frame. Once mobileFrameVisible is true, this block no longer runs.
            if (
                mobileFill &&
                session.isCurrent &&
                renderedFrameAvailable.value &&
                !mobileFrameVisible.value &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                textureView.width > 0 &&
                textureView.height > 0 &&
                sourceWidth.value > 0 &&
                sourceHeight.value > 0
            ) {
                applyCrop(mobileFill, mobileCropZoom, textureView, sourceWidth.value, sourceHeight.value)
                if (!initialCropInspected.value) {
                    // A null snapshot returns before initialCropInspected is set, so the next
                    // frame retries the inspection.
                    val sample = textureView.getBitmap(64, 96) ?: return
                    try {
                        var top = 0
                        // Counts fully dark rows inward from each edge, up to 28 per side.
                        while (top < 28 && blackRow(sample, top)) top++
                        var bottom = 0
                        while (bottom < 28 && blackRow(sample, 95 - bottom)) bottom++
                        val bar = minOf(top, bottom)
                        // Rows in the middle band that contain at least one bright sample
                        val brightRows = (32..64).count { y ->
                            (8..56 step 8).any { x -> luminance(sample, x, y) > 60 }
                        }
                        initialCropInspected.value = true
                        // Zoom is raised only when the bars are at least 4 rows, top and bottom
                        // differ by at most 2, and at least 12 of the 33 middle rows have a bright
                        // sample.
                        if (bar >= 4 && abs(top - bottom) <= 2 && brightRows >= 12) {
                            // Example: bar 10 gives 96/76 ≈ 1.26. From bar 20 (96/56 ≈ 1.71), the
                            // 1.7 cap applies.
                            mobileCropZoom.value = (96.0f / (96 - bar * 2)).coerceAtMost(1.7f)
                            applyCrop(
                                mobileFill,
                                mobileCropZoom,
                                textureView,
                                sourceWidth.value,
                                sourceHeight.value
                            )
                            // Leaves mobileFrameVisible false, so the next frame applies the new
                            // zoom, reveals the frame and calls onReady.
                            return
                        }
                    } finally {
                        // Runs on every exit from the inspection, including the early return.
                        sample.recycle()
                    }
                }
                mobileFrameVisible.value = true
                onReady()
            }
    }

    private fun luminance(bitmap: Bitmap, x: Int, y: Int): Int {
            val colour = bitmap.getPixel(x, y)
            return maxOf(Color.red(colour), Color.green(colour), Color.blue(colour))
    }

    private fun blackRow(bitmap: Bitmap, y: Int): Boolean {
            // A row is black when all channels of every pixel from x 4 to 59 stay below 18.
            for (x in 4 until 60) if (luminance(bitmap, x, y) >= 18) return false
            return true
    }}
