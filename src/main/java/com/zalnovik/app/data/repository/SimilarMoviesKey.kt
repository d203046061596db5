/*
 * Cache key: two requests share an entry only when token, name, genre and limit all match.
 */
package com.zalnovik.app.data.repository

internal data class SimilarMoviesKey(
    val token: String,
    val name: String,
    val genre: String?,
    val limit: Int,
)
