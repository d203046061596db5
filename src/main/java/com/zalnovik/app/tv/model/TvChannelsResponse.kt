/*
 * Holds a channel list reply: a success flag, a count and the channels.
 */
package com.zalnovik.app.tv.model

data class TvChannelsResponse(
    val success: Boolean = false,
    val count: Int = 0,
    val channels: List<TvChannel> = emptyList()
)
