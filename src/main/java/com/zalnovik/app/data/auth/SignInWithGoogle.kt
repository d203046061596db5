/*
 * Signs the user in with a Google account and returns the app's session. It reads the web client
 * id, asks CredentialManager for a Sign in with Google credential, and turns the returned Google
 * ID token into a Firebase credential. It then waits for Firebase sign-in to finish and only after
 * that builds the session through AllaAuthManager.synchronizeWithServer.
 */
package com.zalnovik.app.data.auth

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest

import com.zalnovik.app.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.GoogleAuthProvider

suspend fun signInWithGoogle(context: Context): AuthSession {
    // Используем AndroidX CredentialManager + GetSignInWithGoogleOption.
    val webClientId = context.getString(R.string.default_web_client_id)

    // A blank client id cannot build a usable Google option, so this fails before any account
    // picker is shown.
    if (webClientId.isBlank()) {
        throw IllegalArgumentException("Не найден default_web_client_id. Проверь новый google-services.json.")
    }

    val credentialManager = CredentialManager.create(context)

    val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(signInWithGoogleOption)
        .build()

    // Suspends until the user picks an account; CredentialManager throws GetCredentialException
    // when the user cancels or no credential is available.
    val response = credentialManager.getCredential(
        context = context,
        request = request
    )

    val credential = response.credential

    if (
        credential is CustomCredential &&
        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) {
        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
        // Only the ID token goes to Firebase; the access token is passed as null.
        val firebaseCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)

        AllaAuthManager.awaitTask(AllaAuthManager.firebaseAuth.signInWithCredential(firebaseCredential))

        return AllaAuthManager.synchronizeWithServer(allowConfirmedLogin = true)
    } else {
        throw IllegalArgumentException("Google не вернул подходящие данные для входа.")
    }
}
