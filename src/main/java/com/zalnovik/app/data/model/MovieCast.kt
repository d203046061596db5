/*
 * Groups a movie's actors and directors, with both lists defaulting to empty.
 */
package com.zalnovik.app.data.model

data class MovieCast(
    val cast: List<Actor> = emptyList(),
    val directors: List<Actor> = emptyList(),
)
