// Stand-in for com.google.firebase.auth.AuthCredential, because Firebase Auth is not served by any registry:
// a provider's token handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

open class AuthCredential internal constructor(
    internal val provider: String,
    internal val idToken: String?,
    internal val accessToken: String?
)
