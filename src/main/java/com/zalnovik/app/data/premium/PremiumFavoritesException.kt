package com.zalnovik.app.data.premium

/**
 * Ошибка premium favorites CRUD с машиночитаемым [errorCode].
 * [httpStatus] / [success] — поля бэкенд-конверта, если известны.
 */
class PremiumFavoritesException(
    val errorCode: String,
    val httpStatus: Int? = null,
    val success: Boolean? = null
) : Exception(errorCode)
