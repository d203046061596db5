package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.auth.AuthResult

/**
 * Ends the loading state and applies an auth outcome: a success clears the messages and calls
 * onAuthorized; an error is shown, except after a registration whose Firebase account still waits for
 * its e-mail confirmation, which switches the screen to the verify-your-e-mail state instead.
 */
internal fun handleResult(
    onAuthorized: () -> Unit,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    email: MutableState<String?>,
    verificationEmail: MutableState<String?>,
    result: AuthResult,
    allowRegistrationVerification: Boolean = false
) {
    loading.value = false
    when (result) {
        is AuthResult.Success -> {
            errorText.value = null
            verificationEmail.value = null
            email.value = result.session.user.email
            onAuthorized()
        }
        is AuthResult.Error -> {
            val unverified = AllaAuthManager.firebaseAuth.currentUser?.takeIf { !it.isEmailVerified }
            if (allowRegistrationVerification && unverified?.email != null) {
                errorText.value = null
                verificationEmail.value = unverified.email
            } else {
                errorText.value = result.message
            }
        }
    }
}
