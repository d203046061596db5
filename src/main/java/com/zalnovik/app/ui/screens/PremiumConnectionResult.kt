package com.zalnovik.app.ui.screens

/**
 * expiresAt is null when no expiry is known.
 */
private data class PremiumConnectionResult(val channelCount: Int, val expiresAt: String?)
