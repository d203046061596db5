/*
 * Crops the chosen photo, uploads it as the current profile's avatar and, on success, saves a
 * local copy, caches the uploaded path and closes the dialog by writing the caller's MutableState
 * holders. A crop failure and an upload failure each show a toast with the error message or a
 * fallback text. The uploading flag is set first and cleared last.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

suspend fun applyCroppedAvatar(
    avatarUploading: MutableState<Boolean>,
    selectedUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    previewSizePx: Float,
    context: Context,
    selectedProfile: MutableState<String>,
    prefs: SharedPreferences,
    accountPhotoUrl: MutableState<String?>,
    avatarCropUri: MutableState<Uri?>,
    showAvatarDialog: MutableState<Boolean>
) {
    avatarUploading.value = true
    // runCatching turns any exception from cropping into a failure Result, so a bad image ends in
    // the error toast below.
    val croppedUri = runCatching {
        createCroppedAvatarUri(
            context = context,
            sourceUri = selectedUri,
            zoom = zoom,
            offsetX = offsetX,
            offsetY = offsetY,
            previewSizePx = previewSizePx
        )
    }

    // The upload runs only when cropping succeeded, and its failure is handled by its own toast.
    croppedUri.onSuccess { folderUri ->
        val uploadResult = uploadCurrentProfileAvatar(context, folderUri)
        uploadResult.onSuccess { savedPath ->
            val localAvatarPath = saveLocalProfileAvatar(
                context = context,
                prefs = prefs,
                folderUri = folderUri,
                profileName = selectedProfile.value,
                uid = AllaAuthManager.currentProfilePublicId
            )
            cacheProfileAvatar(prefs, savedPath, selectedProfile.value, AllaAuthManager.currentProfilePublicId)
            // The local copy path is shown when present, and the uploaded path is used when saving
            // locally returned null.
            accountPhotoUrl.value = localAvatarPath ?: savedPath
            // The crop source is cleared and the dialog hidden only on success, so after a failure
            // the user stays in the dialog and can retry.
            avatarCropUri.value = null
            showAvatarDialog.value = false
            Toast.makeText(context, "Аватар профиля обновлён", Toast.LENGTH_SHORT).show()
        }
        uploadResult.onFailure {
            Toast.makeText(
                context,
                it.message ?: "Не удалось загрузить аватар",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    croppedUri.onFailure {
        Toast.makeText(
            context,
            it.message ?: "Не удалось обработать фотографию",
            Toast.LENGTH_LONG
        ).show()
    }
    // Cleared after both result branches have run, so the progress state ends after either success
    // or failure.
    avatarUploading.value = false
}
