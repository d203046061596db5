package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumFavoritesRepository

/**
 * Loops until its coroutine is cancelled, so the caller's scope decides its lifetime.
 */
class FullscreenSessionPoller(
    private val session: androidx.compose.runtime.MutableState<String>,
) {
    // Mirrors the repository session key into the UI state every 500 ms.
    suspend fun run() { while (true) { PremiumOfficialMpvActivity.writeFullscreenSession(session, PremiumFavoritesRepository.sessionKey()); kotlinx.coroutines.delay(500) } }
}
