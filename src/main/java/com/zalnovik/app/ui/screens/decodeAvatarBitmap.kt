/*
 * Decodes an image Uri through the content resolver, with ImageDecoder on Android P and later and
 * BitmapFactory before that.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

// Returns null when the image cannot be opened or decoded.
internal fun decodeAvatarBitmap(context: Context, uri: Uri): Bitmap? {
    return runCatching {
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Software allocation yields a bitmap whose pixels can be read and drawn on a software
            // canvas.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // A null stream gives null, and use closes the stream after decoding.
            resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        }
    }.getOrNull()
}
