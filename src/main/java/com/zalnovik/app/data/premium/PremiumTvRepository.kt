/*
 * Loads the premium TV channel catalogue and programme guide from a ticket-protected HTTP bridge
 * and keeps short-lived in-memory caches of the results. Each request goes through premiumGet,
 * which first gets a bridge ticket with the signed-in user's ID token and then calls
 * premiumGetExecute; a rejected ticket is renewed once. Catalogue loads run one at a time behind a
 * mutex and are written to the cache only if clearCache has not run during the fetch. Access
 * changes, an auth mode switch and certain bridge auth errors clear every cache, including the
 * ticket. cacheGeneration, catalogRevision and the access fields are only read or written while
 * holding the object's monitor.
 */
package com.zalnovik.app.data.premium

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every cache, the ticket and the auth mode are shared by all callers in the
 * process.
 */
object PremiumTvRepository {
    private val TICKET_URL = InternalUrls.u26
    private val TV_HTTP_BRIDGE = InternalUrls.u27
    /**
     * Each endpoint URL already contains a query string, so premiumGetExecute joins the ticket
     * parameter with "&".
     */
    private val STREAMS_URL = "$TV_HTTP_BRIDGE?endpoint=streams"
    private val EPG_NOW_URL = "$TV_HTTP_BRIDGE?endpoint=epg-now"
    private val EPG_CURRENT_URL = "$TV_HTTP_BRIDGE?endpoint=epg-current"
    private val EPG_DAY_URL = "$TV_HTTP_BRIDGE?endpoint=epg-day"

    /**
     * Collects the HTTP code and an error label for the single log line written by loadChannels;
     * only requests that are given a trace fill it in.
     */
    private class CatalogTrace {
        var http: Int? = null
        var api: String = "none"

        /**
         * Records the code, then sorts the body's "error" value into a known label, "none" for a
         * successful body, or "unknown" for everything else, including a null root.
         */
        fun response(code: Int, root: JSONObject?) {
            http = code
            val error = root?.optString("error").orEmpty()
            // These errors mean the session or subscription can no longer be used, so every cache
            // and the ticket are dropped at once.
            if (error in setOf(
                    "premium_not_connected",
                    "subscription_expired",
                    "provider_key_invalid",
                    "invalid_firebase_token",
                    "missing_authorization"
                )
            ) {
                clearCache()
            }
            // Known error names are kept as given, so the log shows them exactly as the bridge
            // sent them.
            api = when {
                error in setOf(
                    "missing_authorization",
                    "invalid_firebase_token",
                    "premium_not_connected",
                    "subscription_expired",
                    "provider_unavailable",
                    "provider_key_invalid",
                    "upstream_unavailable",
                    "bridge_upstream_unavailable",
                    "ticket_create_failed",
                    "ticket_secret_not_configured",
                    "ticket_expired",
                    "invalid_ticket"
                ) -> error
                // A body with success=true and no recognised error is logged as "none", even when
                // the HTTP code is not 2xx.
                root?.optBoolean("success", false) == true -> "none"
                else -> "unknown"
            }
        }
    }

    /**
     * The ticket is reused until cachedTicketUntilMs, which is a wall-clock time in milliseconds.
     */
    @Volatile private var cachedTicket: String? = null
    @Volatile private var cachedTicketUntilMs: Long = 0L
    /**
     * The last catalogue stored by fetchChannels. It is null after clearCache, and cachedChannel
     * and loadChannels read it.
     */
    @Volatile private var cachedResult: PremiumStreamsResult? = null

    /**
     * When true, bridge URLs are rewritten to the mobile base and redirects are not followed.
     */
    @Volatile
    private var mobileMode = false
    /**
     * Incremented by each clearCache call. fetchChannels compares it with the value it read before
     * fetching, so results fetched under an older generation are never cached.
     */
    private var cacheGeneration = 0L
    /**
     * Incremented each time a fetched catalogue is stored. loadChannels uses it to find out
     * whether another caller refreshed while it was waiting.
     */
    private var catalogRevision = 0L
    /**
     * The identity and account snapshot last passed to confirmAccess. Comparing against them
     * detects a change of user or account.
     */
    private var accessIdentity: String? = null
    private var accessSnapshot: PremiumAccount? = null
    /**
     * Keyed by "alias|date" and by alias. Each value pairs the time it was stored (wall-clock
     * milliseconds) with the data, and entries are used for 45 seconds.
     */
    private val dayCache = ConcurrentHashMap<String, Pair<Long, List<PremiumProgram>>>()
    private val nowCache = ConcurrentHashMap<String, Pair<Long, PremiumEpgNow?>>()
    /**
     * HTTP/1.1 client used for tickets. premiumGetExecute also derives per-request clients from
     * it.
     */
    private val ticketClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Allows only one catalogue fetch at a time, so callers that arrive together can reuse the
     * first result.
     */
    private val catalogMutex = Mutex()

    /**
     * Switching into mobile mode clears the caches before the flag is set, so no TV-mode ticket or
     * data is used afterwards; repeated calls do nothing.
     */
    internal fun useMobileAuth() {
        if (!mobileMode) clearCache()
        mobileMode = true
    }

    /**
     * Clears caches only on an actual switch back from mobile mode.
     */
    fun useTvAuth() {
        if (mobileMode) {
            clearCache()
            mobileMode = false
        }
    }

    /**
     * Returns true, after clearing every cache, when the identity differs from the stored one, or
     * when a non-null account differs from the stored snapshot.
     */
    @Synchronized
    internal fun confirmAccess(
        identity: String?,
        account: PremiumAccount?
    ): Boolean {
        val sameIdentity = accessIdentity == identity
        // The last account field is cleared so it does not take part in the comparison.
        val nextSnapshot = account?.let {
            it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), it.component6(), null)
        }
        // A null account with the same identity never counts as a change, so loadChannels can call
        // this with only the session key.
        val changed = !sameIdentity || (nextSnapshot != null && accessSnapshot != nextSnapshot)
        if (changed) clearCache()
        accessIdentity = identity
        // A null account keeps the stored snapshot for the same identity. A new or null identity
        // replaces the snapshot, even with null.
        if (nextSnapshot != null || identity == null || !sameIdentity) {
            accessSnapshot = nextSnapshot
        }
        return changed
    }

    /**
     * Turns an asynchronous OkHttp call into a suspend call that returns the status code and the
     * body text. Cancelling the coroutine cancels the HTTP call.
     */
    private suspend fun awaitText(
        call: Call,
        trace: CatalogTrace? = null
    ): Pair<Int, String> = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures never reach CatalogTrace.response, so the label is set here:
                // "timeout" for a socket timeout, otherwise "network".
                trace?.api = if (e is java.net.SocketTimeoutException) "timeout" else "network"
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read before use closes the response. A read error resumes the
                    // coroutine with that exception.
                    continuation.resumeWith(runCatching { it.code to it.body?.string().orEmpty() })
                }
            }
        })
    }

    /**
     * Returns the cached catalogue unless forceRefresh is set, otherwise fetches it. The whole
     * wait, including time spent queued on the mutex, is limited to 60 seconds. Exactly one log
     * line is written, with result ok, cache, error or cancel.
     */
    suspend fun loadChannels(forceRefresh: Boolean = false): PremiumStreamsResult {
        // Only a change of session key clears caches here, because no account is passed.
        confirmAccess(PremiumFavoritesRepository.sessionKey(), null)
        val started = SystemClock.elapsedRealtime()
        val trace = CatalogTrace()
        var result = "error"
        // Read before queuing on the mutex, so a refresh completed by another caller in the
        // meantime can be detected.
        val expectedRevision = synchronized(this) { catalogRevision }

        fun logResult() {
            Log.i(
                "PremiumCatalog",
                "result=$result durationMs=${SystemClock.elapsedRealtime() - started} " +
                    "http=${trace.http ?: "none"} api=${trace.api}"
            )
        }
        try {
            val loaded = try {
                // On expiry the timeout is reported as PremiumCatalogException("timeout"), not as
                // a cancellation, so it is logged as "error".
                withTimeout(60_000L) {
                    catalogMutex.withLock {
                        // A refresh finished by another caller while waiting for the lock is reused.
                        val (cached, generation) = synchronized(this@PremiumTvRepository) {
                            // Example: two forced refreshes both read revision 5. The first
                            // fetches and raises it to 6; the second then sees 6 ≠ 5 and returns
                            // the new cache instead of fetching again.
                            cachedResult.takeIf { !forceRefresh || catalogRevision != expectedRevision } to cacheGeneration
                        }
                        if (cached != null) {
                            result = "cache"
                            return@withLock cached
                        }
                        fetchChannels(trace, generation).also { result = "ok" }
                    }
                }
            } catch (_: TimeoutCancellationException) {
                throw PremiumCatalogException("timeout")
            }
            return loaded
        } catch (cancelled: CancellationException) {
            // Also covers the CancellationException thrown by fetchChannels when access changed
            // mid-fetch.
            result = "cancel"; throw cancelled
        } finally {
            logResult()
        }
    }

    /**
     * Fetches the streams endpoint with a 45-second read timeout, builds a PremiumStreamsResult,
     * and stores it only if no clearCache call ran since generation was read.
     */
    private suspend fun fetchChannels(
        trace: CatalogTrace?,
        generation: Long
    ): PremiumStreamsResult {
        val root = premiumGet(STREAMS_URL, 45_000, trace)
        if (!root.optBoolean("success", false)) throw PremiumCatalogException(root.optString("error"))
        val data = root.optJSONArray("data") ?: JSONArray()
        // Channels without a "sort" value get Int.MAX_VALUE and therefore sort last. Ties are
        // ordered by name.
        val channels = buildList {
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                // Entries with a blank alias or a blank playableUrl are dropped before sorting.
                parseChannel(item).takeIf { it.alias.isNotBlank() && it.playableUrl.isNotBlank() }?.let(::add)
            }
        }.sortedWith(compareBy<PremiumChannel> { it.sort }.thenBy { it.name })
        val subscription = root.optJSONObject("subscription")
        // channel_count falls back to the number of kept channels. A literal "null" string counts
        // as a missing end date or server.
        val result = PremiumStreamsResult(
            channels = channels,
            channelCount = root.optInt("channel_count", channels.size),
            subscriptionEndDate = subscription?.optString("end_date")?.takeIf { it.isNotBlank() && it != "null" },
            devicesNum = subscription?.optInt("devices_num", 0) ?: 0,
            server = subscription?.optString("server")?.takeIf { it.isNotBlank() && it != "null" }
        )
        // If access changed during the request, the result is discarded and the call ends as a
        // cancellation, so data from the old account is never cached.
        synchronized(this) {
            if (cacheGeneration != generation) throw CancellationException("Premium access changed")
            cachedResult = result
            catalogRevision++
        }
        return result
    }

    /**
     * Returns the programme on air for the alias: first from a 45-second cache, then from the
     * epg-now endpoint, then derived from the current programme list. It returns null for a blank
     * alias or when the derivation fails.
     */
    suspend fun loadEpgNow(alias: String, forceRefresh: Boolean = false): PremiumEpgNow? {
        if (alias.isBlank()) return null
        if (!forceRefresh) {
            nowCache[alias]?.takeIf { System.currentTimeMillis() - it.first < 45_000L }?.let { return it.second }
        }
        val encoded = urlEncode(alias)
        // Any failure except cancellation just leads to the fallback.
        val serverNow = runCatching {
            val root = premiumGet("$EPG_NOW_URL&alias=$encoded", 18_000)
            if (!root.optBoolean("success", false)) return@runCatching null
            // The provider may send either an array, whose first element is used, or a single
            // object.
            val item = root.extractProviderArray().optJSONObject(0) ?: root.extractProviderObject() ?: return@runCatching null
            PremiumEpgNow(
                date = item.optString("date"),
                dateTo = item.optString("date_to"),
                time = item.optLong("time"),
                timeTo = item.optLong("time_to"),
                progress = item.optInt("progress").coerceIn(0, 100),
                duration = item.optLong("duration"),
                name = item.optString("name"),
                description = item.optString("descr"),
                dvrUri = item.optString("dvr_uri").takeIf { it.isNotBlank() && it != "null" }
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (serverNow != null) {
            nowCache[alias] = System.currentTimeMillis() to serverNow
            return serverNow
        }
        // Fall back to the current programme list when the provider has no "now" entry.
        val derived = runCatching {
            // Prefers a programme for which isNow is true, otherwise the latest one already
            // started. Example: start 10:00, end 11:00, now 10:15 gives 15×100/60 = 25 percent.
            loadEpgCurrent(alias, 12).let { current ->
                val now = System.currentTimeMillis()
                (current.firstOrNull { it.isNow(now) } ?: current.filter { it.startTimeMs <= now }.maxByOrNull { it.startTimeMs })
                    ?.let { program ->
                        val progress = if (program.endTimeMs > program.startTimeMs) {
                            ((now - program.startTimeMs).coerceAtLeast(0) * 100L /
                                (program.endTimeMs - program.startTimeMs).coerceAtLeast(1L)).toInt().coerceIn(0, 100)
                        } else 0
                        PremiumEpgNow(
                            date = program.date,
                            dateTo = program.dateTo,
                            time = program.startEpochSec,
                            timeTo = program.endEpochSec,
                            progress = progress,
                            duration = program.durationSec,
                            name = program.title,
                            description = program.description,
                            dvrUri = program.dvrUri
                        )
                    }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrElse { return null }
        // A null result is cached too, so a channel without guide data is not asked again for 45
        // seconds.
        nowCache[alias] = System.currentTimeMillis() to derived
        return derived
    }

    /**
     * Builds the playback URL for an archived epg-day programme of this channel by resolving its
     * dvr_uri against the channel URL. Returns null for non-HTTP schemes, protocol-relative
     * references or unparsable URLs.
     */
    fun archivePlaybackUrl(channel: PremiumChannel, program: PremiumProgram): String? {
        if (program.source != "epg-day" || program.channelAlias != channel.alias || !program.dvrIdentityMatches) return null
        val raw = program.dvrUri?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val base = Uri.parse(channel.url)
        val dvr = Uri.parse(raw)
        if (base.scheme !in setOf("http", "https") || base.encodedAuthority == null) return null
        if (dvr.scheme != null && dvr.scheme !in setOf("http", "https")) return null
        // A reference starting with "//" would replace the host, so it is rejected outright.
        if (raw.startsWith("//")) return null
        // Relative paths resolve against the channel URL's host and path, and absolute http(s)
        // URIs are kept as they are.
        val resolved = runCatching { URL(URL(channel.url), raw).toString() }.getOrNull() ?: return null
        val parsedResolved = Uri.parse(resolved)
        // Example: a relative archive path on the channel's own host that has no query gets the
        // channel URL's query string appended; a URL on another host is returned without it.
        val sameOrigin = parsedResolved.scheme == base.scheme &&
            parsedResolved.encodedAuthority == base.encodedAuthority
        // The channel's query is carried over only to archive URLs on the same origin.
        return if (sameOrigin && base.encodedQuery?.isNotBlank() == true && parsedResolved.encodedQuery == null) {
            "$resolved?${base.encodedQuery}"
        } else {
            resolved
        }
    }

    /**
     * Looks up the selected past programme again in a fresh fetch of its guide day. Returns it
     * only when exactly one epg-day entry matches exactly and has a DVR URI.
     */
    suspend fun resolveExactArchive(
        channel: PremiumChannel,
        selected: PremiumProgram
    ): PremiumProgram? {
        if (!channel.archive || selected.channelAlias != channel.alias || !selected.isPast()) return null
        val epgDay = selected.epgDay ?: return null
        // Forcing the refresh bypasses the 45-second day cache, so the returned dvr_uri comes from
        // the latest response.
        val reloaded = loadEpgDay(channel.alias, epgDay, forceRefresh = true)
        // singleOrNull returns null for both zero and multiple matches, so an ambiguous match
        // never picks an arbitrary programme.
        return reloaded.filter { it.matchesExact(selected) && it.source == "epg-day" }
            .singleOrNull()
            ?.takeIf { !it.dvrUri.isNullOrBlank() }
    }

    /**
     * Logs the shape of an epg-day response for diagnostics: the item count, then timing, ID-key
     * presence and a redacted dvr_uri path for at most the first three items.
     */
    suspend fun auditArchiveResponse(alias: String, date: String) {
        val root = premiumGet(
            "$EPG_DAY_URL&alias=${urlEncode(alias)}&date=${urlEncode(date)}",
            30_000
        )
        val items = root.extractProviderArray()
        Log.d("ProviderArchiveAudit", "date=$date alias=$alias count=${items.length()}")
        // Example: the path "/ch1/abc/video-100-3600.m3u8" with alias "ch1" becomes
        // "/ch1/<redacted>/video-<start>-<duration>.m3u8"; empty segments keep the leading slash.
        fun redactPath(raw: String): String = "video-\\d+-\\d+".toRegex()
            .replace(raw, "video-<start>-<duration>")
            .split('/')
            .joinToString("/") { segment ->
                when {
                    segment.isEmpty() -> segment
                    segment == alias || segment.startsWith("video-<start>") -> segment
                    else -> "<redacted>"
                }
            }
        for (i in 0 until minOf(3, items.length())) {
            val item = items.optJSONObject(i) ?: continue
            val remote = item.optString("dvr_uri")
            val parsed = Uri.parse(remote)
            Log.d(
                "ProviderArchiveAudit",
                "title=${item.optString("name").replace("[\\r\\n]".toRegex(), " ").take(120)} " +
                    "start=${item.optLong("time")} end=${item.optLong("time_to")} " +
                    "event_id=${item.has("event_id")} program_id=${item.has("program_id")} id=${item.has("id")} " +
                    "dvrPresent=${remote.isNotBlank()} absolute=${parsed.isAbsolute} " +
                    "pathPattern=${redactPath(parsed.path.orEmpty())} queryNames=${
                        if (parsed.isHierarchical) parsed.queryParameterNames.sorted() else emptyList()
                    } startDurationEncoded=${"video-\\d+-\\d+".toRegex().containsMatchIn(remote)}"
            )
        }
    }

    /**
     * Runs for every parsed programme. Tabs and line breaks are replaced and each text is cut to
     * 160 characters so that one programme gives one log line.
     */
    fun logDvrProgram(program: PremiumProgram) {
        fun safe(value: String): String = value.replace("[\\r\\n\\t]".toRegex(), " ").take(160)
        Log.d(
            "PremiumDVR",
            "alias=${safe(program.channelAlias)} title=${safe(program.title)} " +
                "startEpoch=${program.startTimeMs / 1_000L} endEpoch=${program.endTimeMs / 1_000L} " +
                "startLocal=${Instant.ofEpochMilli(program.startTimeMs).atZone(ZoneId.systemDefault())} " +
                "source=${program.source} hasDvr=${!program.dvrUri.isNullOrBlank()}"
        )
    }

    /**
     * Loads the next programmes for a channel, without caching. A blank alias or an unsuccessful
     * body gives an empty list.
     */
    suspend fun loadEpgCurrent(alias: String, num: Int = 20): List<PremiumProgram> {
        if (alias.isBlank()) return emptyList()
        // Requests outside 1 to 50 are clamped; for example 0 asks for 1 and 80 asks for 50.
        val safeNum = num.coerceIn(1, 50)
        val root = premiumGet("$EPG_CURRENT_URL&alias=${urlEncode(alias)}&num=$safeNum", 30_000)
        if (!root.optBoolean("success", false)) return emptyList()
        return parsePrograms(root, alias, "epg-current")
    }

    /**
     * Loads one day's guide for a channel, keeping programmes that overlap that local day, sorted
     * by start time. Non-empty results are cached for 45 seconds.
     */
    suspend fun loadEpgDay(alias: String, date: String, forceRefresh: Boolean = false): List<PremiumProgram> {
        if (alias.isBlank() || !date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) return emptyList()
        val key = "$alias|$date"
        if (!forceRefresh) {
            dayCache[key]?.takeIf { System.currentTimeMillis() - it.first < 45_000L }?.let { return it.second }
        }
        val root = premiumGet("$EPG_DAY_URL&alias=${urlEncode(alias)}&date=${urlEncode(date)}", 35_000)
        if (!root.optBoolean("success", false)) return emptyList()
        val localDate = LocalDate.parse(date)
        // Day bounds use the device time zone, so the day's length follows local clock changes.
        val dayStart = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val dayEnd = localDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The filter keeps overlaps: a programme from 23:30 on the day before until 00:30 is kept.
        // An empty list is not cached, so the next call asks again.
        return parsePrograms(root, alias, "epg-day", date)
            .filter { it.startTimeMs < dayEnd && it.endTimeMs > dayStart }
            .sortedBy { it.startTimeMs }
            .also { if (it.isNotEmpty()) dayCache[key] = System.currentTimeMillis() to it }
    }

    /**
     * Parses the provider's programme list. When the body has no array, it falls back to a single
     * object wrapped in a list.
     */
    private fun parsePrograms(
        root: JSONObject,
        alias: String,
        source: String,
        requestDate: String? = null
    ): List<PremiumProgram> {
        val array = root.extractProviderArray()
        if (array.length() == 0) {
            return root.extractProviderObject()?.let { listOfNotNull(parseProgram(it, alias, source, requestDate)) }.orEmpty()
        }
        return buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { parseProgram(it, alias, source, requestDate)?.let(::add) }
            }
        }
    }

    /**
     * Turns one provider item into a PremiumProgram. Returns null when the title is blank, the
     * start is missing or not positive, or the item names a different alias.
     */
    private fun parseProgram(
        item: JSONObject,
        alias: String,
        source: String,
        requestDate: String?
    ): PremiumProgram? {
        val title = item.optString("name").ifBlank { item.optString("title") }.trim()
        // Alternate field names are tried when "time" is missing or 0, and millisecond values are
        // converted to seconds.
        val start = epochSeconds(item.optLong("time").takeIf { it > 0L } ?: item.optLong("start_time"))
        var duration = item.optLong("duration").coerceAtLeast(0L)
        var end = epochSeconds(item.optLong("time_to").takeIf { it > 0L } ?: item.optLong("end_time"))
        // When no end is given, it is derived from the duration, e.g. start 1,700,000,000 plus
        // 3600 gives 1,700,003,600.
        if (end <= 0L && start > 0L && duration > 0) end = start + duration
        if (title.isBlank() || start <= 0L) return null
        val dvrUri = item.optString("dvr_uri").trim().takeIf { it.isNotBlank() && it != "null" }
        if (duration <= 0L) {
            // Spans between second timestamps are taken as is, any other span as milliseconds.
            duration = if (start in 1L until 10_000_000_000L && end in 1L until 10_000_000_000L && end > start) {
                // After epochSeconds both bounds are at most 9,999,999,999, so a positive span is
                // plain seconds, e.g. 1,700,000,000 to 1,700,003,600 gives 3600.
                end - start
            } else if (end > start) {
                (end - start) / 1000L
            } else {
                0L
            }
        }
        // An item naming another channel is dropped; an item with no alias is accepted as
        // belonging to the requested alias.
        val receivedAlias = item.optString("alias").takeIf { it.isNotBlank() && it != "null" }
        if (receivedAlias != null && receivedAlias != alias) return null
        // The first non-blank of the three ID keys is used as the provider's event ID, or null if
        // none has one.
        val eventId = listOf("event_id", "program_id", "id")
            .firstNotNullOfOrNull { key -> item.optString(key).takeIf { it.isNotBlank() && it != "null" } }
        return PremiumProgram(
            date = item.optString("date"),
            dateTo = item.optString("date_to"),
            startEpochSec = start,
            endEpochSec = end,
            durationSec = duration,
            title = title,
            description = item.optString("descr").ifBlank { item.optString("description") },
            dvrUri = dvrUri,
            progress = item.optInt("progress").coerceIn(0, 100),
            channelAlias = alias,
            source = source,
            epgDay = requestDate,
            providerEventId = eventId
        ).also { logDvrProgram(it) }
    }

    /**
     * Values above 9,999,999,999 are taken as milliseconds, so 1,700,000,000,000 becomes
     * 1,700,000,000 while second values pass unchanged.
     */
    private fun epochSeconds(value: Long): Long = if (value > 9_999_999_999L) value / 1_000L else value
    /**
     * Accepts "data" as an array, or as an object holding an array under one of four keys, tried
     * in order; anything else gives an empty array.
     */
    private fun JSONObject.extractProviderArray(): JSONArray = when (val data = opt("data")) {
        is JSONArray -> data
        is JSONObject -> listOf("data", "epg", "programs", "items").firstNotNullOfOrNull(data::optJSONArray)
        else -> null
    } ?: JSONArray()

    /**
     * Unwraps one more "data" level when present, otherwise returns the "data" object itself.
     */
    private fun JSONObject.extractProviderObject(): JSONObject? = when (val data = opt("data")) {
        is JSONObject -> data.optJSONObject("data") ?: data
        else -> null
    }

    /**
     * Maps a provider channel item to PremiumChannel. Missing numbers and flags get defaults, and
     * a literal "null" string counts as absent for the logo and proxy URLs.
     */
    private fun parseChannel(item: JSONObject): PremiumChannel {
        // Flags may arrive as a boolean, a number (non-zero is true) or the strings "1" or "true"
        // in any case; anything else is false.
        fun JSONObject.bool(name: String): Boolean {
            val value = opt(name)
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value == "1" || value.equals("true", ignoreCase = true)
                else -> false
            }
        }
        // A missing or blank category gets a fixed default label, and a missing "sort" becomes
        // Int.MAX_VALUE.
        return PremiumChannel(
            name = item.optString("name").trim(),
            alias = item.optString("alias").trim(),
            category = item.optString("category", "Без категории").trim().ifBlank { "Без категории" },
            sort = item.optInt("sort", Int.MAX_VALUE),
            isSd = item.bool("is_sd"),
            isHd = item.bool("is_hd"),
            isOriginal = item.bool("is_orig"),
            archive = item.bool("archive"),
            archiveDays = item.optInt("archive_days", 0),
            logoUrl = item.optString("logo").trim().takeIf { it.isNotBlank() && it != "null" },
            sound51 = item.bool("sound_51"),
            url = item.optString("url").trim(),
            proxyUrl = item.optString("proxy_url").trim().takeIf { it.isNotBlank() && it != "null" }
        )
    }

    /**
     * Returns a bridge ticket. It reuses the cached one until it expires, otherwise exchanges a
     * fresh ID token for a new ticket and caches it.
     */
    private suspend fun getTvTicket(forceRefresh: Boolean = false, trace: CatalogTrace? = null): String {
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            // A blank or expired ticket is ignored and a new one is requested.
            cachedTicket?.takeIf { it.isNotBlank() && now < cachedTicketUntilMs }?.let { return it }
        }
        // Without an ID token there is no ticket request; the call fails with an
        // IllegalStateException that asks the user to sign in again.
        val idToken = AllaAuthManager.getFreshIdToken(false)
            ?: throw IllegalStateException("Сессия ZalnoVik закончилась. Войдите снова.")
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(TICKET_URL)
                .header("Authorization", "Bearer $idToken")
                .header("Accept", "application/json")
                .build()
            // execute blocks, which is why the call runs on Dispatchers.IO.
            ticketClient.newCall(request).execute().use { response ->
                val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                // Ticket errors go through the trace as well, so auth failures here can clear
                // every cache.
                trace?.response(response.code, root)
                val ticket = root.optString("ticket")
                if (!response.isSuccessful || ticket.isBlank()) {
                    throw PremiumCatalogException(root.optString("error").ifBlank { "ticket_create_failed" })
                }
                cachedTicket = ticket
                // Expiry counts from the time taken before the request. A missing expires_in gives
                // 0, so the ticket is not reused on the next call.
                cachedTicketUntilMs = now + root.optLong("expires_in") * 1_000L
                ticket
            }
        }
    }

    /**
     * Performs an authenticated GET. A SecurityException, raised for ticket_expired or
     * invalid_ticket, drops the ticket and retries once with a forced new one; a second rejection
     * is passed on to the caller.
     */
    private suspend fun premiumGet(
        url: String,
        readTimeoutMs: Int,
        catalogTrace: CatalogTrace? = null
    ): JSONObject {
        val ticket = getTvTicket(trace = catalogTrace)
        // A rejected ticket is dropped and the request is retried once with a fresh one.
        return try {
            premiumGetExecute(url, catalogTrace, readTimeoutMs, ticket)
        } catch (_: SecurityException) {
            cachedTicket = null
            cachedTicketUntilMs = 0L
            // The retry is not wrapped in try, so any further failure propagates.
            premiumGetExecute(url, catalogTrace, readTimeoutMs, getTvTicket(true, catalogTrace))
        }
    }

    /**
     * Sends one GET with the ticket attached and returns the parsed JSON body. Ticket rejections
     * become SecurityException and other non-2xx errors become PremiumCatalogException.
     */
    private suspend fun premiumGetExecute(
        url: String,
        trace: CatalogTrace?,
        readTimeoutMs: Int,
        ticket: String
    ): JSONObject {
        // For the bridge URLs the separator is always "&", because they already carry a query.
        val separator = if (url.contains("?")) "&" else "?"
        val finalUrl = "$url${separator}ticket=${URLEncoder.encode(ticket, Charsets.UTF_8.name())}"
        // Requests without a trace use a blocking HttpURLConnection; catalogue requests with a
        // trace use OkHttp so the trace can record codes and network failures.
        if (trace == null) {
            return withContext(Dispatchers.IO) {
                // In mobile mode the bridge base is swapped for the mobile base and redirects are
                // disabled.
                val requested = if (mobileMode) finalUrl.replace(TV_HTTP_BRIDGE, InternalUrls.u28) else finalUrl
                val connection = (URL(requested).openConnection() as HttpURLConnection).apply {
                    if (mobileMode) instanceFollowRedirects = false
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = readTimeoutMs
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "ZalnoVik AndroidTV")
                    setRequestProperty("Connection", "close")
                }
                try {
                    val code = connection.responseCode
                    // Non-2xx bodies come from the error stream, so the bridge's error JSON can
                    // still be read.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    // An empty body or non-JSON body ends with IllegalStateException, whatever the
                    // status code.
                    if (body.isBlank()) throw IllegalStateException("TV bridge вернул пустой ответ ($code).")
                    val root = runCatching { JSONObject(body) }
                        .getOrElse { throw IllegalStateException("TV bridge вернул некорректный JSON ($code).") }
                    if (code !in 200..299) {
                        val errorName = root.optString("error")
                        // Only these two errors cause premiumGet to retry with a new ticket.
                        if (errorName == "ticket_expired" || errorName == "invalid_ticket") {
                            throw SecurityException(errorName)
                        }
                        throw PremiumCatalogException(errorName)
                    }
                    root
                } finally {
                    connection.disconnect()
                }
            }
        }
        // Same URL rewrite and headers as the connection path; here the read timeout is set on a
        // per-request client.
        val request = Request.Builder()
            .url(if (mobileMode) finalUrl.replace(TV_HTTP_BRIDGE, InternalUrls.u28) else finalUrl)
            .header("Accept", "application/json")
            .header("User-Agent", "ZalnoVik AndroidTV")
            .header("Connection", "close")
            .build()
        // newBuilder shares the ticket client's connection pool and dispatcher and only changes
        // redirects and the read timeout.
        val response = awaitText(
            ticketClient.newBuilder()
                .followRedirects(!mobileMode)
                .followSslRedirects(!mobileMode)
                .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
                .newCall(request),
            trace
        )
        val (code, body) = response
        // A non-JSON body becomes "server_error" for 5xx codes and "unknown" otherwise; the trace
        // is not updated in that case.
        val root = runCatching { JSONObject(body) }
            .getOrElse { throw PremiumCatalogException(if (code < 500) "unknown" else "server_error") }
        trace.response(code, root)
        // Any 5xx is reported as server_error, even when the body names another error.
        if (code >= 500) throw PremiumCatalogException("server_error")
        val errorName = root.optString("error")
        if (code !in 200..299) {
            if (errorName == "ticket_expired" || errorName == "invalid_ticket") throw SecurityException(errorName)
            throw PremiumCatalogException(errorName)
        }
        return root
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Looks the alias up in the last cached catalogue without fetching; returns null when nothing
     * is cached.
     */
    fun cachedChannel(alias: String): PremiumChannel? = cachedResult?.channels?.firstOrNull { it.alias == alias }

    /**
     * Shares the object monitor with confirmAccess and the synchronized blocks, so the generation
     * bump and the clearing happen together.
     */
    @Synchronized
    fun clearCache() {
        // An in-flight fetchChannels sees the new generation and discards its result.
        cacheGeneration++
        cachedResult = null
        cachedTicket = null
        cachedTicketUntilMs = 0L
        dayCache.clear()
        nowCache.clear()
    }
}
