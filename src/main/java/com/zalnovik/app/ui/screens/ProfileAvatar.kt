package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import com.zalnovik.app.data.auth.AllaAuthManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val AVATAR_SIZE_PX = 512
private const val AVATAR_DIR = "profile_avatars"

/**
 * The preview shows the image filling a square of [containerPx] (the shorter side fits), times [zoom];
 * the offset may move it only as far as the image still covers the square.
 */
internal fun clampOffset(offset: Offset, zoom: Float, containerPx: Float, bitmap: Bitmap): Offset {
    val scale = containerPx / minOf(bitmap.width, bitmap.height) * zoom
    val maxX = ((bitmap.width * scale - containerPx) / 2f).coerceAtLeast(0f)
    val maxY = ((bitmap.height * scale - containerPx) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** Cuts the square that the preview shows out of the picked image and writes it as a JPEG in the cache. */
suspend fun createCroppedAvatarUri(
    context: Context,
    sourceUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    previewSizePx: Float
): Uri = withContext(Dispatchers.IO) {
    val source = decodeAvatarBitmap(context, sourceUri) ?: throw IllegalStateException("Не удалось открыть фотографию")
    // Same geometry as the preview: a preview point maps back to the image by the scale and the offset.
    val scale = previewSizePx / minOf(source.width, source.height) * zoom
    val left = source.width / 2f - (previewSizePx / 2f + offsetX) / scale
    val top = source.height / 2f - (previewSizePx / 2f + offsetY) / scale
    val side = previewSizePx / scale
    val cropped = Bitmap.createBitmap(AVATAR_SIZE_PX, AVATAR_SIZE_PX, Bitmap.Config.ARGB_8888)
    Canvas(cropped).drawBitmap(
        source,
        Rect(left.toInt(), top.toInt(), (left + side).toInt(), (top + side).toInt()),
        RectF(0f, 0f, AVATAR_SIZE_PX.toFloat(), AVATAR_SIZE_PX.toFloat()),
        null
    )
    val file = File(context.cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    Uri.fromFile(file)
}

/**
 * Saves the cropped avatar as the current profile's avatar and returns the saved path. No upload
 * endpoint is in the tree, so the profile's copy is kept in the app's files under its public id.
 */
suspend fun uploadCurrentProfileAvatar(context: Context, uri: Uri): Result<String> = runCatching {
    if (!AllaAuthManager.isSignedIn()) throw IllegalStateException("Пользователь не авторизован")
    val publicId = AllaAuthManager.currentProfilePublicId ?: throw IllegalStateException("Профиль не выбран")
    copyAvatar(context, uri, "$publicId.jpg")
}

/** A copy on this device for the profile, remembered in [prefs]; null when it could not be written. */
suspend fun saveLocalProfileAvatar(
    context: Context,
    prefs: SharedPreferences,
    folderUri: Uri,
    profileName: String,
    uid: String?
): String? = runCatching {
    val key = uid ?: profileName
    copyAvatar(context, folderUri, "local_$key.jpg").also { prefs.edit().putString("local_avatar_$key", it).apply() }
}.getOrNull()

private suspend fun copyAvatar(context: Context, uri: Uri, name: String): String = withContext(Dispatchers.IO) {
    val file = File(context.filesDir, "$AVATAR_DIR/$name").apply { parentFile?.mkdirs() }
    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Не удалось открыть фотографию")
    input.use { source -> file.outputStream().use { source.copyTo(it) } }
    file.absolutePath
}

/** Remembers the avatar of the current profile. */
fun cacheProfileAvatar(prefs: SharedPreferences, url: String?) {
    val key = AllaAuthManager.currentProfilePublicId ?: return
    prefs.edit().putString("avatar_$key", url).apply()
}

/** Remembers the avatar of the given profile (its public id, else its name). */
fun cacheProfileAvatar(prefs: SharedPreferences, path: String, profileName: String, publicId: String?) {
    prefs.edit().putString("avatar_${publicId ?: profileName}", path).apply()
}

fun getCachedProfileAvatar(prefs: SharedPreferences): String? {
    val key = AllaAuthManager.currentProfilePublicId ?: return null
    return prefs.getString("avatar_$key", null)
}

/** The avatar the server gave the current profile. */
fun resolveCurrentProfileAvatarUrl(): String? {
    val current = AllaAuthManager.currentProfilePublicId
    return AllaAuthManager.getProfiles().firstOrNull { it.publicId == current }?.avatar
}
