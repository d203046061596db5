package com.zalnovik.app.data.premium

/** Один favorite aggregate. */
data class PremiumFavorite(
    val alias: String,
    val sortOrder: Long,
    val createdAt: String
)
