/*
 * Describes one movie as Gson reads it from JSON and as it is kept locally. It holds catalogue
 * details (names, year, poster, description, trailer, ratings from several sources and category)
 * followed by the user's watch state. Most fields are nullable, so a key missing from the payload
 * leaves its property null. ratingsCount and lastPosSec are plain Ints and fall to 0 instead.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * For the rating, trailer and category properties, Gson accepts the value under the primary name
 * or any listed alternate key, so differently named payloads fill the same property. If several of
 * those keys appear in one object, the last one parsed wins. Serialization always writes the
 * primary name.
 */
data class Movie(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("token")
    val token: String,
    
    @SerializedName("name")
    val name: String?,
    
    @SerializedName("original_name")
    val originalName: String? = null,
    
    @SerializedName("year")
    val year: Int? = null,
    
    @SerializedName("poster")
    val poster: String?,
    
    @SerializedName(value = "rating_kp", alternate = ["ratingKp", "kp", "kinopoisk", "rating_kinopoisk"])
    val ratingKp: Double?,
    
    @SerializedName(value = "rating_imdb", alternate = ["ratingImdb", "imdb", "imdb_rating", "ratingIMDb"])
    val ratingImdb: Double?,
    
    @SerializedName("description")
    val description: String?,
    
    @SerializedName("hero_video_mp4")
    val heroVideoMp4: String? = null,

    @SerializedName(value = "trailer", alternate = ["trailer_url", "trailerUrl", "iframe_trailer", "trailer_iframe", "youtube_trailer", "trailer_youtube", "youtube", "youtube_url", "youtubeUrl", "video_trailer", "trailer_link", "trailerLink", "url_trailer", "kinopoisk_trailer", "kp_trailer"])
    val trailerUrl: String? = null,

    @SerializedName(value = "average_rating", alternate = ["averageRating", "user_average_rating", "users_average_rating"])
    val averageRating: Double? = null,

    @SerializedName(value = "ratings_count", alternate = ["ratingsCount", "rating_count", "votes_count"])
    val ratingsCount: Int = 0,

    @SerializedName(value = "category_slug", alternate = ["categorySlug", "category", "type"])
    val categorySlug: String? = null,

    @SerializedName(value = "rating_tmdb", alternate = ["ratingTmdb", "tmdb_rating", "ratingTMDB"])
    val ratingTmdb: Double? = null,

    @SerializedName("category_name")
    val categoryName: String? = null,

    // Local watch state, kept with the history copy.
    @SerializedName("stream_url")
    val streamUrl: String? = null,

    @SerializedName("last_pos_sec")
    val lastPosSec: Int = 0,

    @SerializedName("resume_time")
    val resumeTime: Long? = null,

    @SerializedName("current_selected_link")
    val currentSelectedLink: String? = null,

    @SerializedName("selected_link_token")
    val selectedLinkToken: String? = null,
)
