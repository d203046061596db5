package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

// Модель новой серии
data class NewEpisode(
    @SerializedName("movie_id") val movieId: Int,
    @SerializedName("movie_token") val movieToken: String,
    @SerializedName("movie_name") val movieName: String,
    @SerializedName("movie_poster") val moviePoster: String?,
    @SerializedName("last_season") val lastSeason: Int,
    @SerializedName("last_episode") val lastEpisode: Int,
    @SerializedName("last_update") val lastUpdate: String
)
