/*
 * Holds a category's slug, display name and item count, which defaults to zero.
 */
package com.zalnovik.app.data.model

data class Category(
    val slug: String,
    val name: String,
    val count: Int = 0
)
