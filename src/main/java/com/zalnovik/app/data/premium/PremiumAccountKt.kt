/*
 * Turns a Gson response object into a PremiumAccount, throwing SERVER_ERROR when success is not
 * true, connected is not a boolean, or premium is present but not an object. Detail fields use
 * lenient helpers that turn a missing or malformed value into null instead of failing.
 */
@file:JvmName("PremiumAccountKt")

package com.zalnovik.app.data.premium

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun parsePremiumAccount(root: JsonObject): PremiumAccount {
    // Only a JSON boolean true passes, so a missing key, false, or the string "true" all throw.
    if (root.parsePremiumAccountBoolean("success") != true) {
        throw PremiumAccessException("SERVER_ERROR")
    }
    val connected = root.parsePremiumAccountBoolean("connected")
        ?: throw PremiumAccessException("SERVER_ERROR")
    val premium = root.get("premium")
    if (premium == null || premium.isJsonNull) return PremiumAccount(connected)
    if (!premium.isJsonObject) throw PremiumAccessException("SERVER_ERROR")
    val details = premium.asJsonObject
    return PremiumAccount(
        connected = connected,
        provider = details.parsePremiumAccountString("provider"),
        status = details.parsePremiumAccountString("status"),
        expiresAt = details.parsePremiumAccountString("expires_at"),
        devicesNum = details.parsePremiumAccountCount("devices_num"),
        channelCount = details.parsePremiumAccountCount("channel_count"),
        lastCheckedAt = details.parsePremiumAccountString("last_checked_at"),
    )
}

private fun JsonObject.parsePremiumAccountBoolean(key: String): Boolean? =
    (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean

/**
 * The value is trimmed, so a string of only whitespace becomes null.
 */
private fun JsonObject.parsePremiumAccountString(key: String): String? =
    (get(key) as? JsonPrimitive)
        ?.takeIf(JsonPrimitive::isString)
        ?.asString?.trim()?.takeIf(String::isNotEmpty)

/**
 * Accepts numbers or numeric strings: 3 and "3" give 3, while "-1", "2.5" or a boolean give null.
 */
private fun JsonObject.parsePremiumAccountCount(key: String): Int? =
    (get(key) as? JsonPrimitive)?.asString?.toIntOrNull()?.takeIf { it >= 0 }
