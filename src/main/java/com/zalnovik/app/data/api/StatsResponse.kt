/*
 * Holds a total count from JSON, defaulting to zero when absent.
 */
package com.zalnovik.app.data.api

data class StatsResponse(
    val total: Int = 0
)
