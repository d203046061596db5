package com.zalnovik.app.data.auth

private class Login(
    private val email: String,
    private val password: String
) {
    suspend fun run(): AuthSession {
        val authResult = AllaAuthManager.firebaseAuth.signInWithEmailAndPassword(email.trim(), password)
        // Sign-in must finish before synchronization so the server sees the new Firebase user.
        AllaAuthManager.awaitTask(authResult)
        return AllaAuthManager.synchronizeWithServer(requireVerifiedEmail = true)
    }
}
