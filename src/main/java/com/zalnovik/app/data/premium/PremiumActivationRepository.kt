/*
 * Checks connection state through a backend and runs activation. Activation creates a session,
 * connects it with the trimmed public key, then calls the caller's hook, clears a cache and
 * confirms the account is connected. A mutex lets only one activation run at a time on each
 * repository instance.
 */
package com.zalnovik.app.data.premium

import kotlinx.coroutines.sync.Mutex

class PremiumActivationRepository(
    private val backend: PremiumAccountBackend = MobilePremiumBackend,
    private val invalidate: () -> Unit = PremiumTvRepository::clearCache,
) {
    private val activation = Mutex()

    suspend fun connected(): Boolean = backend.account()

    suspend fun accountDetails(): PremiumAccount = backend.accountDetails()

    suspend fun activate(
        publicKey: String,
        onConnected: () -> Unit = {},
    ) {
        // tryLock fails at once with ACTIVATION_IN_PROGRESS instead of waiting for the running
        // activation to finish.
        if (!activation.tryLock()) {
            throw PremiumAccessException("ACTIVATION_IN_PROGRESS")
        }
        try {
            val normalizedPublicKey = publicKey.trim()
            if (normalizedPublicKey.isEmpty()) {
                throw PremiumAccessException("INVALID_PUBLIC_KEY")
            }

            // Retry once with a fresh session if the first one expired.
            for (attempt in 0 until 2) {
                val sessionToken = backend.create()
                try {
                    backend.connect(sessionToken, normalizedPublicKey)
                    break
                } catch (error: PremiumAccessException) {
                    // Only SESSION_EXPIRED on the first attempt loops to a new session; any other
                    // error, or an expiry on the second attempt, propagates.
                    if (error.errorCode != "SESSION_EXPIRED" || attempt == 1) throw error
                }
            }

            onConnected()
            invalidate()
            // onConnected and invalidate have already run here, so they take effect even when this
            // check throws NOT_CONNECTED.
            if (!backend.account()) {
                throw PremiumAccessException("NOT_CONNECTED")
            }
        } finally {
            activation.unlock()
        }
    }
}
