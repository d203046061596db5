/*
 * Defines session creation, connecting with a code and key, and account checks; by default
 * accountDetails reports only the connected flag.
 */
package com.zalnovik.app.data.premium

interface PremiumAccountBackend {
    @Throws(PremiumAccessException::class)
    suspend fun create(): String
    suspend fun connect(
        code: String,
        publicKey: String,
    )

    suspend fun account(): Boolean

    suspend fun accountDetails(): PremiumAccount = PremiumAccount(account())
}
