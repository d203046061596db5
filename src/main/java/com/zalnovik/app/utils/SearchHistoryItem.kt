/*
 * One search-history entry: the query, plus an optional chosen token and timestamp.
 */
package com.zalnovik.app.utils

data class SearchHistoryItem(
    val query: String,
    val selectedToken: String? = null,
    val createdAt: String? = null
)
