/*
 * Pure checks that list archive dates, sanitize titles and decide whether a program and its
 * resolved DVR URL may be played.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram
import java.time.LocalDate

/**
 * Dates run newest first; declaredDays of 0 or below still yields today, and 3 yields today plus
 * two earlier days.
 */
internal fun archiveDateList(today: LocalDate, declaredDays: Int): List<String> =
    (0 until declaredDays.coerceAtLeast(1)).map { today.minusDays(it.toLong()).toString() }

internal fun safeArchiveTitle(title: String): String =
    title.replace(Regex("""https?://\S+|[\r\n\t]"""), " ").take(160)

internal fun archivePlayable(program: PremiumProgram, nowMs: Long = System.currentTimeMillis()): Boolean =
    program.isPast(nowMs) && program.source == "epg-day" && !program.dvrUri.isNullOrBlank() &&
        program.dvrIdentityMatches

/**
 * Rejects URLs that equal any live URL, and requires the exact program's resolved start to match
 * the selection.
 */
internal fun validResolvedDvr(
    alias: String,
    selected: PremiumProgram,
    exact: PremiumProgram?,
    url: String?,
    liveUrls: List<String>,
): Boolean =
    exact != null && alias == selected.channelAlias && selected.matchesExact(exact) &&
        archivePlayable(exact) &&
        selected.startTimeMs == exact.resolvedForStartMs &&
        !url.isNullOrBlank() && url !in liveUrls
