package com.zalnovik.app

import android.graphics.Bitmap

/**
 * Renders the code's qrUrl as a 520-pixel QR bitmap for the screen.
 */
private suspend fun tvQrLoadBitmap(created: TvLoginCode): Bitmap {
    return createQrBitmap(created.qrUrl, 520)
}
