/*
 * Program entry with a title and start and end times, defaulting to empty and zero.
 */
package com.zalnovik.app.tv.model

data class TvProgram(
    val title: String = "",
    val start_time: Long = 0L,
    val end_time: Long = 0L
)
