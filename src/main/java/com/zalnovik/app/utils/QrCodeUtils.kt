/*
 * Encodes text as a QR code with ZXing and paints the resulting bit matrix into a square bitmap,
 * with a black pixel for each set cell and a white pixel for each clear one.
 */
package com.zalnovik.app.utils

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.util.EnumMap

fun createQrBitmap(
    text: String,
    size: Int = 560,
    quietZoneModules: Int = 1,
): Bitmap {
    require(text.isNotBlank()) { "QR text must not be blank" }
    require(size > 0) { "QR size must be greater than 0" }
    require(quietZoneModules >= 0) { "QR quiet zone must not be negative" }

    // MARGIN sets the quiet zone width in modules, and UTF-8 lets non-ASCII text be encoded.
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
        put(EncodeHintType.MARGIN, quietZoneModules)
        put(EncodeHintType.CHARACTER_SET, "UTF-8")
    }
    val matrix = MultiFormatWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        size,
        size,
        hints,
    )
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        // Pixels are stored row by row, so with size 560 the cell (3, 2) lands at index 2 * 560 +
        // 3 = 1123.
        val offset = y * size
        for (x in 0 until size) {
            pixels[offset + x] = if (matrix.get(x, y)) {
                AndroidColor.BLACK
            } else {
                AndroidColor.WHITE
            }
        }
    }

    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, size, 0, 0, size, size)
    }
}
