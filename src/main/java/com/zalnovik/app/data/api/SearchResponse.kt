/*
 * Holds a movie search result: the movie list, a total count and a has_more flag.
 */
package com.zalnovik.app.data.api

import com.zalnovik.app.data.model.Movie

data class SearchResponse(
    val data: List<Movie>,
    val total: Int,
    val has_more: Boolean
)
