package com.zalnovik.app.data.auth

suspend fun restoreExistingSession(): AuthSession {
    // Первым делом проверяем на сервере, что текущее устройство ещё привязано к аккаунту.
    val allowed = AllaAuthManager.checkCurrentDeviceStatus()

    // A detached device also loses its Firebase sign-in before the error, so the next start needs
    // a fresh login.
    if (!allowed) {
        AllaAuthManager.firebaseAuth.signOut()
        throw IllegalStateException("Это устройство было отключено от аккаунта")
    }

    return AllaAuthManager.synchronizeWithServer(allowConfirmedLogin = false)
}
