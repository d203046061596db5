package com.zalnovik.app.ui.screens

/**
 * The immutable subscription snapshot rendered by the Profile card.
 */
data class ProfilePremiumState(
    val status: ProfilePremiumStatus,
    val expiresAtMillis: Long? = null,
    val daysRemaining: Long? = null,
    val expiryDate: String? = null,
    val provider: String? = null,
    val devicesNum: Int? = null,
    val channelCount: Int? = null,
    val lastCheckedDate: String? = null,
    /** True while a revalidation runs over the current rows. */
    val refreshing: Boolean = false,
    /** Notice shown when a read fails. */
    val warning: String? = null,
    /** Local time of the read that produced this state (dd.MM.yyyy HH:mm:ss). */
    val updatedAt: String? = null,
)
