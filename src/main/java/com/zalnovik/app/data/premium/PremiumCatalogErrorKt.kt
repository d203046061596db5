/*
 * Maps any Throwable to a PremiumCatalogError in two steps. premiumCatalogError first reduces the
 * exception to a string code. premiumCatalogCode then picks the message and the accessDenied flag
 * for that code. Only the auth, key and subscription codes set accessDenied.
 */
package com.zalnovik.app.data.premium

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Branch order matters: SocketTimeoutException is an IOException, so checking IOException first
 * would report timeouts as lost connectivity. Unrecognised throwables pass an empty code, which
 * ends in the generic load-failure text.
 */
internal fun premiumCatalogError(error: Throwable): PremiumCatalogError =
    when (error) {
        is PremiumCatalogException -> premiumCatalogCode(error.code)
        is PremiumAccessException -> premiumCatalogCode(error.errorCode)
        is SocketTimeoutException, is TimeoutCancellationException -> premiumCatalogCode("timeout")
        is IOException -> premiumCatalogCode("network")
        else -> premiumCatalogCode("")
    }

/**
 * Codes are lowercased first, so "SUBSCRIPTION_EXPIRED" matches the same branch as
 * "subscription_expired".
 */
internal fun premiumCatalogCode(code: String): PremiumCatalogError =
    when (code.lowercase()) {
        "timeout" -> PremiumCatalogError("Сервер временно недоступен. Попробуйте позже.")
        "auth_required", "premium_not_connected", "invalid_firebase_token", "missing_authorization" ->
            PremiumCatalogError("Проверьте подключение Premium и подписку в профиле.", accessDenied = true)
        "provider_key_invalid", "invalid_public_key" ->
            PremiumCatalogError("Ключ Premium недействителен или доступ к нему ограничен. Проверьте подписку.", accessDenied = true)
        "subscription_expired" ->
            PremiumCatalogError("Срок действия подписки истёк. Продлите подписку для продолжения просмотра.", accessDenied = true)
        "network" -> PremiumCatalogError("Нет подключения к интернету. Проверьте соединение.")
        "server_error", "upstream_unavailable", "bridge_upstream_unavailable", "provider_unavailable" ->
            PremiumCatalogError("Сервер временно недоступен. Попробуйте позже.")
        else -> PremiumCatalogError("Не удалось загрузить каналы. Попробуйте ещё раз.")
    }
