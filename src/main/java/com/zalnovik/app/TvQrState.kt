package com.zalnovik.app

import android.graphics.Bitmap

/**
 * Ready carries the bitmap so the screen shows the code only once rendered.
 */
private sealed interface TvQrState {
    data object Loading : TvQrState
    data class Ready(
        val code: String,
        val qrUrl: String,
        val qrBitmap: Bitmap,
        val expiresIn: Int
    ) : TvQrState
    data class Error(val message: String) : TvQrState
}
