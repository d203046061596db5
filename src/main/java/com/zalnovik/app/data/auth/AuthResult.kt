/*
 * Login outcome: either a ready session or an error message.
 */
package com.zalnovik.app.data.auth

sealed interface AuthResult {
    data class Success(val session: AuthSession) : AuthResult
    data class Error(val message: String) : AuthResult
}
