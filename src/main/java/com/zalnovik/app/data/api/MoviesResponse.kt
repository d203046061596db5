package com.zalnovik.app.data.api

import com.zalnovik.app.data.model.Movie

/**
 * One page of a catalog list; has_more tells whether a next page exists.
 */
data class MoviesResponse(
    val success: Boolean,
    val data: List<Movie> = emptyList(),
    val has_more: Boolean = false
)
