package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Эпизод сериала.
 */
data class Episode(
    @SerializedName("id") val id: Int,
    @SerializedName("episode_number") val episodeNumber: Int,
    @SerializedName("iframe") val iframe: String?
)
