/*
 * Turns a premium account record into a ProfilePremiumState and renders that state as Russian UI
 * strings. The account overload validates the expiresAt text and derives a display date and an
 * expiry flag. It then delegates to the millisecond overload for status and days left, and copies
 * the account details in. The text helpers read only the resulting state.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumAccount
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun profilePremiumSubscription(connected: Boolean, expiresAtMillis: Long?, nowMillis: Long): ProfilePremiumState {
    if (!connected) return ProfilePremiumState(status = ProfilePremiumStatus.NOT_CONNECTED)
    if (expiresAtMillis == null) return ProfilePremiumState(status = ProfilePremiumStatus.ACTIVE)
    val delta = expiresAtMillis - nowMillis
    if (delta <= 0L) return ProfilePremiumState(status = ProfilePremiumStatus.EXPIRED, expiresAtMillis = expiresAtMillis)
    // Integer division truncates: 60 hours left gives daysLeft 2, and because 60 hours is inside
    // the 3-day window the status is EXPIRING.
    val daysLeft = delta / (24L * 60L * 60L * 1000L)
    val expiring = delta <= 3L * 24L * 60L * 60L * 1000L
    return ProfilePremiumState(
        status = if (expiring) ProfilePremiumStatus.EXPIRING else ProfilePremiumStatus.ACTIVE,
        expiresAtMillis = expiresAtMillis,
        daysRemaining = daysLeft,
    )
}

fun profilePremiumSubscription(account: PremiumAccount, nowMillis: Long): ProfilePremiumState {
    val raw = account.expiresAt
    // Only these two exact layouts are parsed; any other expiresAt text, or null, yields no expiry
    // date.
    val isSpaceDate = raw?.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) == true
    val isIsoDate = raw?.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})")) == true
    val expiryDate = if (isSpaceDate || isIsoDate) {
        val format = SimpleDateFormat(
            if (isSpaceDate) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.ROOT,
        )
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.isLenient = false
        val position = ParsePosition(0)
        // Non-lenient parsing rejects out-of-range fields, and the index check discards input that
        // has trailing unparsed characters.
        format.parse(raw!!, position)?.takeIf { position.index == raw.length }
    } else {
        null
    }
    // Reorders the raw yyyy-MM-dd prefix into dd.MM.yyyy, so the shown day is exactly the written
    // one.
    val displayExpiryDate = expiryDate?.let { "${raw!!.substring(8, 10)}.${raw!!.substring(5, 7)}.${raw!!.substring(0, 4)}" }
    val currentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(nowMillis))
    // Space-separated timestamps are compared as strings against now in the same fixed-width
    // layout, where character order follows time order.
    val explicitExpired = account.status?.lowercase() in setOf("expired", "subscription_expired") ||
        (isSpaceDate && expiryDate != null && raw!! <= currentDate)
    // Only ISO timestamps carry a zone, so only they feed the millisecond countdown
    val baseState = profilePremiumSubscription(
        account.connected,
        if (isIsoDate) expiryDate?.time else null,
        nowMillis,
    )
    // The override applies only when connected, so a disconnected account stays NOT_CONNECTED even
    // if its status says expired.
    val normalizedState = if (account.connected && explicitExpired) {
        baseState.copy(status = ProfilePremiumStatus.EXPIRED)
    } else {
        baseState
    }
    return normalizedState.copy(
        expiryDate = displayExpiryDate,
        provider = account.provider,
        devicesNum = account.devicesNum,
        channelCount = account.channelCount,
        // Reuses the expiry formatting to render the last check timestamp
        lastCheckedDate = account.lastCheckedAt?.let {
            // With connected = false the nested call does no countdown; only its dd.MM.yyyy
            // expiryDate is kept, which is null for unrecognised text.
            profilePremiumSubscription(
                PremiumAccount(
                    connected = false,
                    expiresAt = it,
                ),
                nowMillis,
            ).expiryDate
        },
    )
}

fun profilePremiumStatusText(state: ProfilePremiumState): String = when (state.status) {
    ProfilePremiumStatus.LOADING -> "Обновляем сведения…"
    ProfilePremiumStatus.ERROR -> "Ошибка загрузки"
    ProfilePremiumStatus.NOT_CONNECTED -> "Не подключён"
    ProfilePremiumStatus.EXPIRED -> "Подписка истекла"
    // ACTIVE and EXPIRING share wording, which changes only with whether any expiry, display or
    // millisecond, is known.
    ProfilePremiumStatus.ACTIVE,
    ProfilePremiumStatus.EXPIRING,
    -> if (state.expiryDate != null || state.expiresAtMillis != null) "Подписка активна" else "Ключ привязан · срок уточняется"
}

fun profilePremiumSummary(state: ProfilePremiumState): String =
    if (state.status == ProfilePremiumStatus.NOT_CONNECTED) {
        "Подключить IPTV Premium"
    } else {
        state.expiryDate?.let { "До $it" } ?: "Срок уточняется"
    }

/**
 * Matching ignores case; every other provider gets the generic partner label.
 */
fun profilePremiumProviderName(provider: String): String = when (provider.lowercase()) {
    "smotrivip" -> "Смотри VIP"
    else -> "Партнёр IPTV Premium"
}
