/*
 * Holds whether an account is connected, plus optional premium details that all default to null.
 */
package com.zalnovik.app.data.premium

data class PremiumAccount(
    val connected: Boolean,
    val provider: String? = null,
    val status: String? = null,
    val expiresAt: String? = null,
    val devicesNum: Int? = null,
    val channelCount: Int? = null,
    val lastCheckedAt: String? = null,
)
