/*
 * Wraps a list of movies from a search with a total count and a has_more flag.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    @SerializedName("data") val data: List<Movie>,
    @SerializedName("total") val total: Int,
    @SerializedName("has_more") val hasMore: Boolean
)
