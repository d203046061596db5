/*
 * Maps pinch and drag on the avatar preview to a zoom held between 1 and 6 and to a pan offset
 * that clampOffset limits for that zoom.
 */
package com.zalnovik.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.avatarCropGestures(
    isUploading: Boolean,
    previewBitmap: Bitmap?,
    zoom: MutableState<Float>,
    offset: MutableState<Offset>,
    containerSizePx: MutableState<Float>
) {
    // While uploading, or with no bitmap, no detector starts, so zoom and offset stay unchanged.
    if (!isUploading && previewBitmap != null) {
        detectTransformGestures { _, pan, zoomChange, _ ->
            val newZoom = (zoom.value * zoomChange).coerceIn(1f, 6f)
            zoom.value = newZoom
            // Clamps against the new zoom; for example, 4.0 × 2.0 is capped to 6.
            offset.value = clampOffset(offset.value + pan, newZoom, containerSizePx.value, previewBitmap)
        }
    }
}
