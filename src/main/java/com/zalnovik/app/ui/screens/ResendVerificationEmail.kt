/*
 * Asks AllaAuthManager to send the verification email again and reports the outcome in a long
 * toast, using the failure message when present or a fixed fallback. The loading flag is raised
 * before the request and lowered after both result handlers.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

suspend fun resendVerificationEmail(
    accountActionLoading: MutableState<Boolean>,
    context: Context
) {
    accountActionLoading.value = true
    val result = AllaAuthManager.sendEmailVerificationAgain()
    result.onSuccess {
        Toast.makeText(
            context,
            "Письмо отправлено. Проверьте почту и папку «Спам»",
            Toast.LENGTH_LONG
        ).show()
    }
    result.onFailure {
        Toast.makeText(context, it.message ?: "Не удалось отправить письмо", Toast.LENGTH_LONG).show()
    }
    accountActionLoading.value = false
}
