/*
 * Bundles the signed-in user with that user's profiles after login.
 */
package com.zalnovik.app.data.auth

data class AuthSession(
    val user: ZalnoVikUser,
    val profiles: List<ZalnoVikProfile>
)
