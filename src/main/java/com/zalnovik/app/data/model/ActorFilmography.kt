/*
 * One Gson-parsed page of an actor's films; missing fields default to page 1, no films and no
 * further pages.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class ActorFilmography(
    val data: List<ActorFilm> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false
)
