package com.zalnovik.app.data.premium

/**
 * Ошибка premium favorites CRUD с машиночитаемым [errorCode].
 * [httpStatus] — поле бэкенд-конверта, если известно; [uncertainOutcome] — исход запроса неясен.
 */
class PremiumFavoritesException(
    val errorCode: String,
    val httpStatus: Int? = null,
    val uncertainOutcome: Boolean? = null
) : Exception(errorCode)
