package com.zalnovik.app.tv.model

/**
 * Модель данных канала для ZalnoVik TV.
 */
data class TvChannel(
    val id: Int = 0,
    val tvg_id: String? = null,
    val name: String = "",
    val logo: String? = null,
    val group: String = "Общие",
    val url: String = "",
    val is_dvr: Boolean = false,
    val is_dash: Boolean = false,
    val is_hls: Boolean = false
)
