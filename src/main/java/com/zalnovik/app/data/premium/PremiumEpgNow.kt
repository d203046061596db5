/*
 * Holds the programme now airing, with its timing, progress, title, description and optional DVR
 * address.
 */
package com.zalnovik.app.data.premium

data class PremiumEpgNow(
    val date: String,
    val dateTo: String,
    val time: Long,
    val timeTo: Long,
    val progress: Int,
    val duration: Long,
    val name: String,
    val description: String,
    val dvrUri: String?,
)
