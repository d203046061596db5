/*
 * Links one titled program, with its start and end times, to a channel by numeric id and tvg ids.
 */
package com.zalnovik.app.tv.model

data class TvCurrentEpgItem(
    val channel_id: Int = 0,
    val channel_tvg_id: String = "",
    val epg_tvg_id: String = "",
    val title: String = "",
    val start_time: Long = 0,
    val end_time: Long = 0
)
