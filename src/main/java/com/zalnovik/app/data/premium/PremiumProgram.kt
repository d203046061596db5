package com.zalnovik.app.data.premium

import kotlin.ranges.coerceAtLeast
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Резолвенная Premium EPG-программа.
 *
 * [resolvedForStartMs] — программный старт из DVR-пути
 * `video-{epochSec}-{durationSec}`, fallback на provider `start`;
 * эпоха epoch-seconds ИЛИ millis нормализуется.
 * [endTimeMs] — provider `stop` если >0, иначе `start +
 * duration`.
 */
data class PremiumProgram(
    val date: String,
    val dateTo: String,
    /** Сырой старт (epoch seconds или millis). */
    val startEpochSec: Long,
    /** Сырой стоп (epoch seconds или millis); 0 если отсутствует. */
    val endEpochSec: Long,
    val durationSec: Long,
    val title: String,
    val description: String,
    val dvrUri: String?,
    val progress: Int = 0,
    /** Канал, которому принадлежит программа. */
    val channelAlias: String = "",
    /** Происхождение записи: «epg», «legacy» или «unknown» (по умолчанию). */
    val source: String = "unknown",
    /** Исходный `epgDate` дня, из которого программа была нарезана:
     *  `YYYY-MM-DD`. `null` если день неизвестен. */
    val epgDay: String? = null,
    /** Стабильный id программы у provider-а; при наличии сверяется
     *  в [matchesExact]. */
    val providerEventId: String? = null
) {
    /** Нормализованный старт: диапазон 1 ≤ x < 10^10 трактуется как
     *  epoch-seconds, иначе значение уже считается epoch-millis. */
    val startTimeMs: Long
        get() = if (startEpochSec in 1 until 10_000_000_000L) {
            // Values below 10^10 are read as seconds, e.g. 1700000000 becomes 1700000000000 ms;
            // zero and negatives pass through unchanged.
            startEpochSec * 1000L
        } else {
            startEpochSec
        }

    val endTimeMs: Long
        get() = if (endEpochSec > 0) {
            if (endEpochSec in 1 until 10_000_000_000L) {
                endEpochSec * 1000L
            } else {
                endEpochSec
            }
        } else {
            // With no stop, negative durations count as zero, so the end is never before the
            // start; e.g. start 1700000000 s and duration 3600 give 1700003600000 ms.
            startTimeMs + durationSec.coerceAtLeast(0) * 1000L
        }

    /** Программный старт: закодированный в DVR-пути старт (нормализованный),
     *  иначе [startTimeMs]. */
    val resolvedForStartMs: Long
        get() {
            val dvrEpochSec = encodedDvrEvent?.groupValues?.get(2)
            if (dvrEpochSec != null) {
                val dvrStartSec = dvrEpochSec.toLongOrNull()
                if (dvrStartSec != null) {
                    // Same seconds-or-millis rule as startTimeMs, so the DVR start compares
                    // directly with it.
                    return if (dvrStartSec in 1 until 10_000_000_000L) {
                        dvrStartSec * 1000L
                    } else {
                        dvrStartSec
                    }
                }
            }
            // Used when there is no DVR match or its start does not fit in Long.
            return startTimeMs
        }

    /** On a program with a DVR stream template, the template's channel
     *  must equal [channelAlias], its encoded start must resolve to
     *  [startTimeMs], and its encoded duration must equal the duration
     *  derived from the program's own start/stop. Without a template
     *  there is nothing to check. */
    val dvrIdentityMatches: Boolean
        get() {
            val dvr = encodedDvrEvent ?: return true
            // A duration group too long for Long makes the identity fail rather than pass.
            val durSec = dvr.groupValues[3].toLongOrNull() ?: return false
            // Integer division in whole seconds, e.g. start 1700000000000 ms and stop
            // 1700003600000 ms give 3600, which must equal the encoded duration.
            val derivedDuration = (endTimeMs - startTimeMs) / 1000
            return dvr.groupValues[1] == channelAlias &&
                resolvedForStartMs == startTimeMs &&
                durSec == derivedDuration
        }

    /** Совпадение `/{channel}/video-{start}-{duration}.m3u8` в [dvrUri]. */
    private val encodedDvrEvent: MatchResult?
        get() {
            val uri = dvrUri ?: return null
            // The path is forced to start with a single slash, so a relative URI like
            // "ch1/video-1700000000-3600.m3u8" still yields the channel group; the match must end
            // at "?" or end of string.
            return Regex("""/([^/?]+)/video-(\d+)-(\d+)\.m3u8(?:\?|$)""").find("/${uri.trimStart('/')}")
        }

    /** Стабильная идентити программы: канал + старт + стоп + заголовок. */
    val identityKey: String
        get() = "$channelAlias|$startTimeMs|$endTimeMs|$title"

    /** Exact predicate: alias + start + effective stop + title, plus
     *  provider id when this program has one. */
    fun matchesExact(other: PremiumProgram): Boolean {
        return channelAlias == other.channelAlias &&
            startTimeMs == other.startTimeMs &&
            endTimeMs == other.endTimeMs &&
            title == other.title &&
            (providerEventId?.let { it == other.providerEventId } ?: true)
    }

    fun isNow(nowMs: Long = System.currentTimeMillis()): Boolean =
        startTimeMs <= nowMs && endTimeMs > nowMs

    fun isPast(nowMs: Long = System.currentTimeMillis()): Boolean =
        endTimeMs in 1..nowMs

    fun isFuture(nowMs: Long = System.currentTimeMillis()): Boolean =
        startTimeMs > nowMs
}
