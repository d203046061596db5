/*
 * Turns a UTC server timestamp into a Russian-locale label in the given zone. Any input that does
 * not match the expected form, or fails to parse, gives an empty string.
 */
package com.zalnovik.app.ui.screens

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun supportDateLabel(
    raw: String,
    timeOnly: Boolean = false,
    zone: TimeZone = TimeZone.getDefault()
): String {
    val normalized = raw.trim()
        .removeSuffix("Z")
        .removeSuffix(" UTC")
        .replace('T', ' ')
    if (!normalized.matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}(\.\d+)?"""))) return ""

    val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("ru-RU")).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    val parsed = try {
        // The fractional seconds are cut off first. Strict parsing rejects out-of-range fields,
        // such as month 13, that the regex would still accept.
        serverDateFormat.parse(normalized.substringBefore('.'))
    } catch (e: Exception) {
        return ""
    } ?: return ""
    val pattern = if (timeOnly) "HH:mm" else "d MMM yyyy · HH:mm"
    return SimpleDateFormat(pattern, Locale.forLanguageTag("ru-RU")).apply {
        timeZone = zone
    }.format(parsed)
}
