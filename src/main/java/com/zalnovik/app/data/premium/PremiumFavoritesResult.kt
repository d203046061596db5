package com.zalnovik.app.data.premium

/** Результат favorites-операции. */
data class PremiumFavoritesResult(
    val favorites: List<PremiumFavorite>,
    val count: Long,
    /** HTTP-код ответа. */
    val httpStatus: Int,
    val success: Boolean
)
