package com.zalnovik.app.data.premium

/**
 * Outcome of one premium backend sync: the channels plus the account
 * metadata (subscription end date, device count, server).
 */
data class PremiumStreamsResult(
    val channels: List<PremiumChannel>,
    val channelCount: Int,
    val subscriptionEndDate: String?,
    val devicesNum: Int,
    val server: String?
)
