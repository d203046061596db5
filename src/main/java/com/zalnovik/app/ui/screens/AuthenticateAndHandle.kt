/*
 * Signs in or registers the cleaned email with the current password through AllaAuthManager, then
 * hands the outcome and the caller's UI state holders to handleResult.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

internal suspend fun authenticateAndHandle(
    cleanEmail: String,
    mode: MutableState<AuthMode>,
    password: MutableState<String>,
    onAuthorized: () -> Unit,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    email: MutableState<String?>,
    verificationEmail: MutableState<String?>
) {
    // Any mode other than LOGIN takes the register path.
    val result = if (mode.value == AuthMode.LOGIN) {
        AllaAuthManager.login(cleanEmail, password.value)
    } else {
        AllaAuthManager.register(cleanEmail, password.value)
    }
    // Only the REGISTER mode lets handleResult start verification after a registration.
    handleResult(
        onAuthorized = onAuthorized,
        loading = loading,
        errorText = errorText,
        email = email,
        verificationEmail = verificationEmail,
        result = result,
        allowRegistrationVerification = mode.value == AuthMode.REGISTER
    )
}
