package com.zalnovik.app.ui.screens

/**
 * Premium session snapshot; expiresAt may be null.
 */
private data class PremiumSessionStatus(
    val status: String,
    val channelCount: Int,
    val expiresAt: String?
)
