/*
 * Reloads the signed-in user through AllaAuthManager and copies its verification flag, email,
 * display name and avatar into the caller's state, then toasts whether the email is verified. A
 * failed reload leaves those states untouched and shows the error instead.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

suspend fun refreshAccountStatus(
    accountActionLoading: MutableState<Boolean>,
    context: Context,
    emailVerified: MutableState<Boolean>,
    accountEmail: MutableState<String>,
    accountName: MutableState<String>,
    prefs: SharedPreferences,
    accountPhotoUrl: MutableState<String?>
) {
    accountActionLoading.value = true
    val result = AllaAuthManager.refreshCurrentUser()
    result.onSuccess { verified ->
        emailVerified.value = verified
        accountEmail.value = AllaAuthManager.currentEmail ?: ""
        accountName.value = AllaAuthManager.currentDisplayName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: accountEmail.value.substringBefore("@").ifBlank { "Пользователь ZalnoVik" }
        // A cached avatar wins over a resolved one, and the chosen value, possibly null, is
        // written back to the cache.
        accountPhotoUrl.value = getCachedProfileAvatar(prefs) ?: resolveCurrentProfileAvatarUrl()
        cacheProfileAvatar(prefs, accountPhotoUrl.value)
        Toast.makeText(
            context,
            if (verified) "Почта подтверждена" else "Почта пока не подтверждена",
            Toast.LENGTH_SHORT
        ).show()
    }
    result.onFailure {
        Toast.makeText(context, it.message ?: "Не удалось обновить статус", Toast.LENGTH_LONG).show()
    }
    accountActionLoading.value = false
}
