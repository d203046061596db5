/*
 * Holds a connect session's code, QR URL and an integer expiry.
 */
package com.zalnovik.app.ui.screens

internal data class PremiumConnectSession(
    val code: String,
    val qrUrl: String,
    val expiresIn: Int
)
