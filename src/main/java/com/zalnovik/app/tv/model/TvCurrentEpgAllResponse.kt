/*
 * Wraps a list of current EPG items with a success flag, an optional error and the server time.
 */
package com.zalnovik.app.tv.model

data class TvCurrentEpgAllResponse(
    val success: Boolean = false,
    val error: String? = null,
    val server_time: Long = 0,
    val count: Int = 0,
    val current: List<TvCurrentEpgItem> = emptyList()
)
