/*
 * Describes one season, read by Gson from snake_case keys.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class Season(
    @SerializedName("id") val id: Int,
    @SerializedName("season_number") val seasonNumber: Int,
    @SerializedName("episodes_count") val episodesCount: Int,
    @SerializedName("iframe") val iframe: String?,
    @SerializedName("episodes") val episodes: List<Episode>?
)
