/*
 * Gson-mapped film in an actor's filmography; only token and name are required, and movie_id maps
 * to movieId.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class ActorFilm(
    val token: String,
    val name: String,
    val year: Int? = null,
    val roles: List<String> = emptyList(),
    @SerializedName("movie_id") val movieId: Int? = null,
    val poster: String? = null
)
