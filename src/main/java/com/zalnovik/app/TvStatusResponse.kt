package com.zalnovik.app

/**
 * Only status is always present; expiresIn and customToken default to null when absent.
 */
private data class TvStatusResponse(
    val status: String,
    val expiresIn: Int? = null,
    val customToken: String? = null
)
