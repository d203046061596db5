/*
 * Immutable stream record; the image URL, channel number and category may each be null.
 */
package com.zalnovik.app.player.streamcore

data class ContentStream(
    val id: String,
    val title: String,
    val imageUrl: String?,
    val channelNumber: Int?,
    val channelCategory: String?
)
