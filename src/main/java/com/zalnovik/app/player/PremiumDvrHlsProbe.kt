/*
 * Downloads an HLS playlist over HTTP, follows master playlists to their first variant, and reads
 * the media playlist's tags. It judges two things: whether the stream's latest program date-time
 * is near the current time, and whether its first program date-time falls near the selected
 * program. inspectProof does this in one pass and returns both results as a Proof, while inspect
 * keeps only the live result. Any exception gives a Proof of two nulls.
 */
package com.zalnovik.app.player

import android.util.Log
import com.zalnovik.app.data.premium.PremiumProgram
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.abs

object PremiumDvrHlsProbe {
    /**
     * Each field is null when the probe failed or the playlist had no parseable program date-time.
     */
    data class Proof(val looksLive: Boolean?, val selectedTimeMatches: Boolean?)

    fun inspect(uri: String, selected: PremiumProgram): Boolean? = inspectProof(uri, selected).looksLive

    fun inspectProof(uri: String, selected: PremiumProgram): Proof {
        return try {
            var manifest = URL(uri)
            var redirected = false
            var lines = emptyList<String>()
            var depth = 0
            // Each pass downloads one playlist. A master playlist sends the next pass to its first
            // variant URI, and a media playlist ends the loop.
            while (depth < 4) {
                val connection = (manifest.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000; readTimeout = 8_000
                }
                try {
                    val text = connection.inputStream.bufferedReader().use { reader ->
                        val out = StringBuilder(); val buf = CharArray(8192)
                        // Read at most one byte past the 1 MiB cap so oversized playlists are rejected.
                        while (out.length <= 1_048_576) {
                            val read = reader.read(buf, 0, minOf(buf.size, 1_048_577 - out.length))
                            if (read < 0) break
                            out.append(buf, 0, read)
                        }
                        out.toString()
                    }
                    // This throws when the body went past the cap, and the catch then returns a
                    // null Proof.
                    require(text.length <= 1_048_576)
                    lines = text.lineSequence().map { it.trim() }.toList()
                    // connection.url holds the final address after redirects, so later relative
                    // URIs resolve against it.
                    redirected = redirected || connection.url != manifest
                    manifest = connection.url
                } finally {
                    connection.disconnect()
                }
                val first = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF:") }
                if (first < 0) break
                val variant = lines.drop(first + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                    ?: error("No media playlist")
                // The check uses depth's old value, so three variant hops are allowed and a fourth
                // master playlist throws.
                manifest = URL(manifest, variant); check(depth++ < 3) { "Master depth exceeded" }
            }
            // After the loop, lines hold the last playlist fetched.
            require(lines.firstOrNull() == "#EXTM3U")
            val starts = lines.filter { it.startsWith("#EXT-X-PROGRAM-DATE-TIME:") }
                .mapNotNull { runCatching { OffsetDateTime.parse(it.substringAfter(":")).toInstant() }.getOrNull() }
            val duration = lines.filter { it.startsWith("#EXTINF:") }.sumOf { it.substringAfter(":").substringBefore(",").toDoubleOrNull() ?: 0.0 }
            // Lines are trimmed and matched whole. VOD wins over EVENT, and ENDLIST counts only
            // when neither type tag is present.
            val type = when { "#EXT-X-PLAYLIST-TYPE:VOD" in lines -> "VOD"; "#EXT-X-PLAYLIST-TYPE:EVENT" in lines -> "EVENT"; "#EXT-X-ENDLIST" in lines -> "ENDED"; else -> "LIVE_OR_SLIDING" }
            val sequence = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }?.substringAfter(":")?.toLongOrNull()
            val firstSegment = lines.firstOrNull { it.isNotBlank() && !it.startsWith("#") }
            // Only a SHA-256 hex digest of the first segment's resolved path is logged.
            val pathHash = firstSegment?.let { entry ->
                val path = URL(manifest, entry).path
                MessageDigest.getInstance("SHA-256").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }
            }
            val start = starts.firstOrNull(); val latest = starts.lastOrNull() ?: start; val now = Instant.now()
            // A latest date-time 300 s old gives true, and 900 s old gives false.
            val looksLive = start?.let { abs(now.epochSecond - (latest ?: it).epochSecond) < 600 }
            // The window widens the program by 120 s on each side. For example, 1_000_000 ms to
            // 4_600_000 ms accepts epochs 880..4720.
            val selectedMatch = start?.let { it.epochSecond in (selected.startTimeMs / 1000 - 120)..(selected.endTimeMs / 1000 + 120) }
            Log.d(TAG, "selectedStartEpoch=${selected.startTimeMs / 1000} selectedEndEpoch=${selected.endTimeMs / 1000} manifestType=$type " +
                "firstProgramDateTime=$start " +
                "lastProgramDateTime=$latest mediaSequence=$sequence looksLive=${looksLive ?: "unknown"}")
            Log.d(TAG, "playlistDuration=$duration firstSegmentPathHash=$pathHash " +
                "selectedTimeMatches=$selectedMatch redirected=$redirected")
            Proof(looksLive, selectedMatch)
        } catch (_: Exception) { Log.d(TAG, "manifestProbe=failed"); Proof(null, null) }
    }
    private const val TAG = "PremiumDVRProof"
}
