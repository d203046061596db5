/*
 * Bundles catalogue filter and sort choices into one immutable value, so copy() can change single
 * fields.
 */
package com.zalnovik.app.data.model

/**
 * Every filter defaults to null, and sorting defaults to order "date" with orderDir "desc".
 */
data class FilterParams(
    val category: String? = null,
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val ratingKpFrom: Int? = null,
    val ratingKpTo: Int? = null,
    val ratingImdbFrom: Int? = null,
    val ratingImdbTo: Int? = null,
    val age: Int? = null,
    val translation: Int? = null,
    val quality: String? = null,
    val country: String? = null,
    val genre: String? = null,
    val order: String? = "date",
    val orderDir: String? = "desc",
)
