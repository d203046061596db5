package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Full card of one title as the film page shows it: the Movie fields plus category name, genre,
 * country, the main player iframe, translations and, for series, seasons with episodes.
 */
data class MovieDetail(
    @SerializedName("id") val id: Int,
    @SerializedName("token") val token: String,
    @SerializedName("name") val name: String?,
    @SerializedName("original_name") val originalName: String?,
    @SerializedName("year") val year: Int?,
    @SerializedName("poster") val poster: String?,
    @SerializedName("rating_kp") val ratingKp: Double?,
    @SerializedName("rating_imdb") val ratingImdb: Double?,
    @SerializedName("rating_tmdb") val ratingTmdb: Double? = null,
    @SerializedName("description") val description: String?,
    @SerializedName("hero_video_mp4") val heroVideoMp4: String? = null,
    @SerializedName("trailer") val trailerUrl: String? = null,
    @SerializedName("category_slug") val categorySlug: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("iframe") val iframe: String? = null,
    @SerializedName("translations") val translations: List<Translation>? = null,
    @SerializedName("seasons") val seasons: List<Season>? = null
)
