package com.zalnovik.app.ui.screens

private data class PremiumConnectSession(
    val code: String,
    val qrUrl: String,
    val expiresIn: Int
)
