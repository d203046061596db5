/*
 * Runs Google sign-in through AllaAuthManager with the given Context, then passes the result and
 * the caller's UI state holders to handleResult.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.auth.AllaAuthManager

internal suspend fun signInWithGoogleAndHandle(
    context: Context,
    onAuthorized: () -> Unit,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    email: MutableState<String?>,
    verificationEmail: MutableState<String?>
) {
    val result = AllaAuthManager.signInWithGoogle(context)
    // allowRegistrationVerification is left out, so handleResult uses its default value.
    handleResult(onAuthorized, loading, errorText, email, verificationEmail, result)
}
