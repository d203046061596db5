package com.zalnovik.app.data.auth

private class Register(
    private val email: String,
    private val password: String
) {
    suspend fun run(): AuthSession {
        // Set before account creation so the verification email is sent in Russian.
        AllaAuthManager.firebaseAuth.setLanguageCode("ru")
        val authResult = AllaAuthManager.firebaseAuth.createUserWithEmailAndPassword(email.trim(), password)
        AllaAuthManager.awaitTask(authResult)
        val user = AllaAuthManager.firebaseAuth.currentUser
            ?: throw IllegalStateException("Пользователь Firebase не найден")
        // Verification is sent before synchronizing, which itself requires a verified email.
        AllaAuthManager.awaitTask(user.sendEmailVerification())
        return AllaAuthManager.synchronizeWithServer(requireVerifiedEmail = true)
    }
}
