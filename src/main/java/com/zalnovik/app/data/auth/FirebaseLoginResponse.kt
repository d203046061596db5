/*
 * Gson-parsed login reply; user, profiles, error and message may be null.
 */
package com.zalnovik.app.data.auth

data class FirebaseLoginResponse(
    val success: Boolean,
    val user: ZalnoVikUser?,
    val profiles: List<ZalnoVikProfile>?,
    val error: String?,
    val message: String?
)
