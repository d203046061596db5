// Stand-in for com.google.firebase.auth.GoogleAuthProvider, because Firebase Auth is not served by any
// registry: wraps a Google ID token as a credential.
package com.google.firebase.auth

object GoogleAuthProvider {
    internal const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken, accessToken)
}
