package com.zalnovik.app

/**
 * Holds the code and QR link for one TV login; expiresIn is as the server sent it.
 */
private data class TvLoginCode(
    val code: String,
    val qrUrl: String,
    val expiresIn: Int
)
