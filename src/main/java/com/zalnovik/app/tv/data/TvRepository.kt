/*
 * Fetches TV channels and programme-guide data from a remote API and returns them to callers on
 * the IO dispatcher. Each public method tries the preferred protocol client first and, if that
 * yields nothing, tries the other client once; a failed or unsuccessful response becomes an empty
 * result rather than an exception. Channel lists and the all-channels current-programme map are
 * kept in companion-object fields, so every instance shares them. Full and single-channel guide
 * lookups are fetched on every call.
 */
package com.zalnovik.app.tv.data

import android.util.Log
import com.zalnovik.app.tv.api.TvApiClient
import com.zalnovik.app.tv.api.TvApiService
import com.zalnovik.app.tv.model.TvChannel
import com.zalnovik.app.tv.model.TvProgram
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TvRepository {

    /**
     * A cached list younger than CHANNEL_CACHE_MS is returned without any request. Otherwise the
     * preferred client is tried, then the other one, and the first non-empty list is cached with
     * the time taken at entry.
     */
    suspend fun getChannels(useHttp: Boolean = false): List<TvChannel> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()

        // For example, with the 300000 ms window, a list cached at t is reused at t+299999 and
        // refetched at t+300000.
        if (cachedChannels.isNotEmpty() && now - cacheTime < CHANNEL_CACHE_MS) {
            Log.d(TAG, "Using cached channels: ${cachedChannels.size}")
            return@withContext cachedChannels
        }

        // Try the preferred protocol first, then the other one.
        val firstApi = if (useHttp) TvApiClient.httpApi else TvApiClient.httpsApi
        val fallbackApi = if (useHttp) TvApiClient.httpsApi else TvApiClient.httpApi

        val channelsFromFirst = loadChannelsOnce(firstApi, if (useHttp) "HTTP" else "HTTPS")
        if (channelsFromFirst.isNotEmpty()) {
            cachedChannels = channelsFromFirst
            cacheTime = now
            return@withContext channelsFromFirst
        }

        val channelsFromFallback = loadChannelsOnce(fallbackApi, if (useHttp) "HTTPS" else "HTTP")
        if (channelsFromFallback.isNotEmpty()) {
            cachedChannels = channelsFromFallback
            cacheTime = now
            return@withContext channelsFromFallback
        }

        // When both attempts fail, the previous list is returned even if expired, or an empty list
        // if nothing was cached. cacheTime stays unchanged, so the next call tries the network
        // again.
        cachedChannels
    }

    /**
     * A thrown exception, success=false and a successful but empty list all produce an empty list,
     * and getChannels treats each of them as a failure.
     */
    private suspend fun loadChannelsOnce(api: TvApiService, protocol: String): List<TvChannel> {
        return try {
            val response = api.getChannels()
            Log.d(TAG, "Channels $protocol success=${response.success}, count=${response.count}, channels=${response.channels.size}")
            if (response.success) response.channels else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getChannels $protocol error: ${e.javaClass.simpleName} / ${e.message}", e)
            emptyList()
        }
    }

    /**
     * forceRefresh only skips the cache check. The fetch, fallback and stale-return rules match
     * getChannels, with a 30000 ms window.
     */
    suspend fun getCurrentEpgMap(useHttp: Boolean = false, forceRefresh: Boolean = false): Map<String, TvProgram> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()

        if (!forceRefresh && cachedCurrentEpg.isNotEmpty() && now - currentEpgCacheTime < CURRENT_EPG_CACHE_MS) {
            Log.d(TAG, "Using cached current EPG: ${cachedCurrentEpg.size}")
            return@withContext cachedCurrentEpg
        }

        val firstApi = if (useHttp) TvApiClient.httpApi else TvApiClient.httpsApi
        val fallbackApi = if (useHttp) TvApiClient.httpsApi else TvApiClient.httpApi

        val mapFromFirst = loadCurrentEpgMapOnce(firstApi, if (useHttp) "HTTP" else "HTTPS")
        if (mapFromFirst.isNotEmpty()) {
            cachedCurrentEpg = mapFromFirst
            currentEpgCacheTime = now
            return@withContext mapFromFirst
        }

        val mapFromFallback = loadCurrentEpgMapOnce(fallbackApi, if (useHttp) "HTTPS" else "HTTP")
        if (mapFromFallback.isNotEmpty()) {
            cachedCurrentEpg = mapFromFallback
            currentEpgCacheTime = now
            return@withContext mapFromFallback
        }

        cachedCurrentEpg
    }

    private suspend fun loadCurrentEpgMapOnce(api: TvApiService, protocol: String): Map<String, TvProgram> {
        return try {
            val response = api.getCurrentEpgAll()
            Log.d(TAG, "Current EPG ALL $protocol success=${response.success}, count=${response.count}")

            if (!response.success) {
                emptyMap()
            } else {
                // Entries need a non-blank id and title and a valid time span. The id is trimmed
                // only after the blank check, and associate keeps the last entry per key, so "  5
                // " and "5" collapse into one key "5" holding whichever came later.
                response.current
                    .asSequence()
                    .filter { it.channel_tvg_id.isNotBlank() }
                    .filter { it.title.isNotBlank() }
                    .filter { it.start_time > 0L && it.end_time > it.start_time }
                    .associate { item ->
                        item.channel_tvg_id.trim() to TvProgram(
                            title = item.title,
                            start_time = item.start_time,
                            end_time = item.end_time
                        )
                    }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getCurrentEpgAll $protocol error: ${e.javaClass.simpleName} / ${e.message}", e)
            emptyMap()
        }
    }

    /**
     * No cache is used. A null or blank id returns an empty list without a request. The trimmed id
     * is what gets sent.
     */
    suspend fun getEpg(tvgId: String?, useHttp: Boolean = false): List<TvProgram> = withContext(Dispatchers.IO) {
        val cleanId = tvgId?.trim()

        if (cleanId.isNullOrBlank()) {
            return@withContext emptyList()
        }

        val firstApi = if (useHttp) TvApiClient.httpApi else TvApiClient.httpsApi
        val fallbackApi = if (useHttp) TvApiClient.httpsApi else TvApiClient.httpApi

        val firstResult = loadEpgOnce(firstApi, cleanId, if (useHttp) "HTTP" else "HTTPS")
        if (firstResult.isNotEmpty()) {
            return@withContext firstResult
        }

        // The fallback result is returned as-is, so it is empty when both attempts fail.
        loadEpgOnce(fallbackApi, cleanId, if (useHttp) "HTTPS" else "HTTP")
    }

    /**
     * Uses the same per-channel getEpg endpoint as getEpg. It returns null for a blank id or when
     * neither client produces a programme.
     */
    suspend fun getCurrentEpg(tvgId: String?, useHttp: Boolean = false): TvProgram? = withContext(Dispatchers.IO) {
        val cleanId = tvgId?.trim()

        if (cleanId.isNullOrBlank()) {
            return@withContext null
        }

        val firstApi = if (useHttp) TvApiClient.httpApi else TvApiClient.httpsApi
        val fallbackApi = if (useHttp) TvApiClient.httpsApi else TvApiClient.httpApi

        val firstResult = loadCurrentEpgOnce(firstApi, cleanId, if (useHttp) "HTTP" else "HTTPS")
        if (firstResult != null) {
            return@withContext firstResult
        }

        loadCurrentEpgOnce(fallbackApi, cleanId, if (useHttp) "HTTPS" else "HTTP")
    }

    private suspend fun loadEpgOnce(api: TvApiService, tvgId: String, protocol: String): List<TvProgram> {
        return try {
            val response = api.getEpg(tvgId)
            Log.d(TAG, "EPG $protocol id=$tvgId success=${response.success}, count=${response.count}, programs=${response.programs.size}")
            if (response.success) response.programs else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getEpg $protocol id=$tvgId error: ${e.javaClass.simpleName} / ${e.message}", e)
            emptyList()
        }
    }

    private suspend fun loadCurrentEpgOnce(api: TvApiService, tvgId: String, protocol: String): TvProgram? {
        return try {
            val response = api.getEpg(tvgId)
            Log.d(TAG, "Current EPG $protocol id=$tvgId success=${response.success}, count=${response.count}, serverTime=${response.serverTime}, current=${response.currentProgram?.title}, programs=${response.programs.size}")

            if (!response.success) {
                null
            } else {
                // The server's currentProgram wins. The list is searched only when that field is
                // null.
                response.currentProgram ?: findCurrentByTime(response.programs, response.serverTime)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getCurrentEpg $protocol id=$tvgId error: ${e.javaClass.simpleName} / ${e.message}", e)
            null
        }
    }

    /**
     * Picks the programme covering now, with the end exclusive: for 10:00–11:00 and 11:00–12:00 at
     * exactly 11:00 it picks the second. If none covers now, it picks the nearest start, earlier
     * or later, and on a tie the first in the list wins.
     */
    private fun findCurrentByTime(programs: List<TvProgram>, serverTime: Long): TvProgram? {
        if (programs.isEmpty()) return null

        // A non-positive serverTime falls back to the device clock in milliseconds, so programme
        // times must share that unit for the comparison to hold.
        val now = if (serverTime > 0L) serverTime else System.currentTimeMillis()

        // Program running now, otherwise the one whose start is closest to now.
        return programs.firstOrNull { now in it.start_time until it.end_time }
            ?: programs.minByOrNull { abs(it.start_time - now) }
    }

    /**
     * These fields live in the companion object, so the caches and their timestamps are shared by
     * every TvRepository instance.
     */
    companion object {
        private const val TAG = "TV_REPOSITORY"
        /**
         * 5 * 60 * 1000 = 300000 ms for channels, against 30000 ms for the current-programme map.
         */
        private const val CHANNEL_CACHE_MS = 5 * 60 * 1000L
        private const val CURRENT_EPG_CACHE_MS = 30 * 1000L

        private var cachedChannels: List<TvChannel> = emptyList()
        private var cacheTime: Long = 0L

        private var cachedCurrentEpg: Map<String, TvProgram> = emptyMap()
        private var currentEpgCacheTime: Long = 0L
    }
}
