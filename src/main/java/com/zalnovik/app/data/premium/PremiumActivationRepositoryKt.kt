/*
 * Turns premium activation state and failures into a navigation route and Russian user-facing
 * text, reusing premiumCatalogError for shared failures so they read the same as on the catalog
 * screens.
 */
package com.zalnovik.app.data.premium

internal fun mobilePremiumRoute(connected: Boolean): String =
    if (connected) "premium_tv" else "mobile_premium_activation"

internal fun premiumActivationError(error: Throwable): String {
    // Any other Throwable gives a null code and gets the generic message. Matching here is
    // case-sensitive; for example, "NETWORK" is passed on, lowercased to "network" and shown as
    // the no-internet text.
    val code = (error as? PremiumAccessException)?.errorCode
    return when (code) {
        "NOT_CONNECTED" -> "Подключение ещё не подтверждено. Попробуйте ещё раз."
        "INVALID_PUBLIC_KEY" -> "Неверный Public Key"
        "SUBSCRIPTION_EXPIRED" -> premiumCatalogError(error).message
        "PROVIDER_KEY_INVALID" -> premiumCatalogError(error).message
        "AUTH_REQUIRED" -> "Войдите в аккаунт ZalnoVik для подключения Premium"
        "SESSION_EXPIRED" -> "Сессия подключения закончилась. Попробуйте ещё раз."
        "NO_STREAMS" -> "Для этой подписки нет доступных телеканалов"
        "NETWORK", "PROVIDER_UNAVAILABLE", "SERVER_ERROR" -> premiumCatalogError(error).message
        else -> "Не удалось подключить Premium. Попробуйте позже."
    }
}
