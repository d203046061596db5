/*
 * Calls AllaAuthManager.logoutAllDevices and applies its Result to the caller's Compose state. On
 * success, the devices dialog closes, each account field passed in returns to its signed-out
 * default with a placeholder display name, and a toast confirms it. On failure, a toast shows the
 * error message or a fallback text. accountActionLoading is raised before the call and lowered
 * after either outcome.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

internal suspend fun performLogoutAllDevices(
    context: Context,
    accountActionLoading: MutableState<Boolean>,
    showDevicesDialog: MutableState<Boolean>,
    isSignedIn: MutableState<Boolean>,
    accountEmail: MutableState<String>,
    accountName: MutableState<String>,
    accountPhotoUrl: MutableState<String?>,
    emailVerified: MutableState<Boolean>,
    accountDevices: MutableState<List<com.zalnovik.app.data.auth.AllaAuthManager.UserDevice>>
) {
    accountActionLoading.value = true
    AllaAuthManager.logoutAllDevices().fold(
        onSuccess = {
            showDevicesDialog.value = false
            isSignedIn.value = false
            accountEmail.value = ""
            accountName.value = "Гость"
            accountPhotoUrl.value = null
            emailVerified.value = false
            accountDevices.value = emptyList()
            Toast.makeText(context, "Выполнен выход со всех устройств", Toast.LENGTH_LONG).show()
        },
        onFailure = { Toast.makeText(context, it.message ?: "Не удалось выйти со всех устройств", Toast.LENGTH_LONG).show() }
    )
    accountActionLoading.value = false
}
