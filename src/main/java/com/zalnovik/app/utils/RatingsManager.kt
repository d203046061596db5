/*
 * Keeps a cache of ratings for each profile and title, placed in front of a JSON POST API, and
 * sends every read, set, remove and list call through one authorized request path. getRating
 * answers from the cache, joins a load already running for the same key, or starts a new load,
 * which loadRatingAndComplete then stores. setRating and removeRating write successful server
 * answers straight into the cache. One lock guards all cache maps, and a counter per key, changed
 * by mutations, invalidation and clearing, stops an older read from overwriting newer data.
 * Requests need a signed-in user with a chosen profile; otherwise the calls return null or an
 * empty list.
 */
package com.zalnovik.app.utils

import android.os.SystemClock
import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Менеджер API рейтингов ZALNOVIK.
 *
 * Запросы отправляются как POST JSON: { id_token, profile_public_id, movie_token?, rating? }.
 */
object RatingsManager {

    private const val TAG = "RatingsManager"

    /**
     * Non-empty entries live ten minutes. A cached null, meaning no rating or a failed read,
     * expires after 30 seconds, so a failed read is tried again sooner.
     */
    private const val CACHE_TTL_MS = 600_000L
    private const val EMPTY_CACHE_TTL_MS = 30_000L

    private val GET_URL = InternalUrls.u04
    private val SET_URL = InternalUrls.u05
    private val REMOVE_URL = InternalUrls.u06
    private val LIST_URL = InternalUrls.u07

    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Every read and write of the three maps below happens inside synchronized(cacheLock), and no
     * network call is made while the lock is held.
     */
    private val cacheLock = Any()
    private val ratingCache: MutableMap<String, CacheEntry> = mutableMapOf()
    /**
     * Holds one deferred per key while a server read runs, so later callers for that key await it
     * instead of sending a second request.
     */
    private val inFlightRequests: MutableMap<String, CompletableDeferred<RatingInfo?>> = mutableMapOf()
    /**
     * A load remembers this counter when it starts and caches its answer only if the counter is
     * unchanged when it finishes; a missing key counts as 0.
     */
    private val cacheGenerations: MutableMap<String, Long> = mutableMapOf()

    /**
     * Returns null when the token is blank, no user or profile is set, or the read fails.
     * forceRefresh skips only the cache, not a load already in flight, which is still awaited.
     */
    suspend fun getRating(
        movieToken: String,
        forceRefresh: Boolean = false
    ): RatingInfo? {
        val normalizedToken = movieToken.trim()
        if (normalizedToken.isBlank()) return null
        val cacheKey = currentCacheKey(normalizedToken) ?: return null

        val now = SystemClock.elapsedRealtime()
        // Fast path: getValidCachedValue also drops an expired entry. A live entry holding null
        // returns null without sending a request.
        if (!forceRefresh) {
            val cached = getValidCachedValue(cacheKey, now)
            if (cached != null) return cached.value
        }

        // The cache is checked again under the lock because another coroutine may have filled it
        // or started a load since the fast path. Deciding and registering the deferred in one
        // block keeps it to one loader per key.
        val requestState = synchronized(cacheLock) {
            val cached = ratingCache[cacheKey]
            when {
                !forceRefresh && cached != null && !cached.isExpired(now) -> {
                    RequestState.Cached(cached.value)
                }
                inFlightRequests.containsKey(cacheKey) -> {
                    RequestState.Wait(inFlightRequests.getValue(cacheKey))
                }
                else -> {
                    val deferred = CompletableDeferred<RatingInfo?>()
                    // The generation is captured before the request so the loader can tell whether
                    // the key was mutated or invalidated while it waited.
                    val generation = cacheGenerations[cacheKey] ?: 0L
                    inFlightRequests[cacheKey] = deferred
                    RequestState.Load(deferred, generation)
                }
            }
        }

        // Wait rethrows the loader's exception if its request threw, and yields null if clearCache
        // completed the deferred first.
        return when (requestState) {
            is RequestState.Cached -> requestState.value
            is RequestState.Wait -> requestState.deferred.await()
            is RequestState.Load -> loadRatingAndComplete(
                movieToken = normalizedToken,
                cacheKey = cacheKey,
                requestState = requestState
            )
        }
    }

    suspend fun setRating(movieToken: String, rating: Int): RatingInfo? {
        val normalizedToken = movieToken.trim()
        if (normalizedToken.isBlank()) return null
        // Values outside 1..10, such as 0 or 11, are rejected locally without a request.
        if (rating !in 1..10) {
            Log.e(TAG, "Недопустимая оценка: $rating")
            return null
        }

        val response = executeAuthorizedRequest(
            url = SET_URL,
            movieToken = normalizedToken,
            rating = rating
        ) ?: return null

        if (!response.success) {
            Log.e(TAG, "set.php: ${response.error} ${response.message ?: ""}")
            return null
        }

        // Server fields win. Missing ones fall back to the sent token and rating, and a missing
        // count becomes 0.
        val rated = RatingInfo(
            movieToken = response.movieToken ?: normalizedToken,
            userRating = response.userRating ?: rating,
            averageRating = response.averageRating,
            ratingsCount = response.ratingsCount ?: 0
        )
        // Writing the cache also bumps the generation, so a GET started before this call cannot
        // overwrite the new value.
        updateCacheAfterMutation(normalizedToken, rated)
        return rated
    }

    suspend fun removeRating(movieToken: String): RatingInfo? {
        val normalizedToken = movieToken.trim()
        if (normalizedToken.isBlank()) return null

        val response = executeAuthorizedRequest(
            url = REMOVE_URL,
            movieToken = normalizedToken,
            rating = null
        ) ?: return null

        if (!response.success) {
            Log.e(TAG, "remove.php: ${response.error} ${response.message ?: ""}")
            return null
        }

        // userRating is forced to null whatever the server sends, so the cached entry shows the
        // removal.
        val removed = RatingInfo(
            movieToken = response.movieToken ?: normalizedToken,
            userRating = null,
            averageRating = response.averageRating,
            ratingsCount = response.ratingsCount ?: 0
        )
        updateCacheAfterMutation(normalizedToken, removed)
        return removed
    }

    /**
     * Reads the list straight from the server and bypasses the cache; any failure yields an empty
     * list.
     */
    suspend fun getRatedMovies(): List<RatedMovie> {
        val response = executeAuthorizedRequest(
            url = LIST_URL,
            movieToken = null,
            rating = null
        ) ?: return emptyList()

        if (!response.success) {
            Log.e(TAG, "list.php: ${response.error} ${response.message ?: ""}")
            return emptyList()
        }

        // Entries with blank tokens are dropped and ratings are clamped, so 12 becomes 10 and 0
        // becomes 1. Where a token repeats, only its first entry is kept.
        return response.ratings.orEmpty()
            .mapNotNull { item ->
                val token = item.movieToken.trim()
                if (token.isBlank()) return@mapNotNull null
                RatedMovie(
                    movieToken = token,
                    rating = item.rating.coerceIn(1, 10),
                    createdAt = item.createdAt,
                    updatedAt = item.updatedAt
                )
            }
            .distinctBy { it.movieToken }
    }

    /**
     * Keys with a running load get their generation bumped rather than reset, for example from 2
     * to 3. A reset to absent (0) could equal a loader's captured 0 and let its stale answer back
     * into the cache.
     */
    fun clearCache() {
        synchronized(cacheLock) {
            ratingCache.clear()
            val bumpedGenerations = inFlightRequests.keys.associateWith { key ->
                (cacheGenerations[key] ?: 0L) + 1L
            }
            cacheGenerations.clear()
            cacheGenerations.putAll(bumpedGenerations)
            // Waiters on in-flight loads get null rather than hanging. The loaders themselves keep
            // running; their keys keep a bumped generation, so their later answers are not cached.
            inFlightRequests.values.forEach { deferred ->
                if (!deferred.isCompleted) {
                    deferred.complete(null)
                }
            }
            inFlightRequests.clear()
        }
        Log.d(TAG, "Общий кэш рейтингов очищен")
    }

    /**
     * Removes only the current profile's entry and bumps its generation, so a load already running
     * does not cache its result. It returns quietly when the user is signed out or has no profile.
     */
    fun invalidateRating(movieToken: String) {
        val normalizedToken = movieToken.trim()
        if (normalizedToken.isBlank()) return
        val cacheKey = currentCacheKey(normalizedToken) ?: return
        synchronized(cacheLock) {
            ratingCache.remove(cacheKey)
            cacheGenerations[cacheKey] = (cacheGenerations[cacheKey] ?: 0L) + 1L
        }
    }

    /**
     * Completes the deferred registered in getRating on both paths, with the value or with the
     * thrown error, so waiters are released.
     */
    private suspend fun loadRatingAndComplete(
        movieToken: String,
        cacheKey: String,
        requestState: RequestState.Load
    ): RatingInfo? {
        var finalValue = try {
            requestRatingFromServer(movieToken)
        } catch (error: Throwable) {
            synchronized(cacheLock) {
                // The identity check keeps a newer deferred in place when clearCache has emptied
                // the map and another caller has registered again.
                if (inFlightRequests[cacheKey] === requestState.deferred) {
                    inFlightRequests.remove(cacheKey)
                }
            }
            requestState.deferred.completeExceptionally(error)
            throw error
        }

        val completedAt = SystemClock.elapsedRealtime()
        synchronized(cacheLock) {
            // Example: a load starts at generation 0, and setRating finishes during the request
            // and moves the key to 1 with its own entry. When the load returns, 1 != 0, so the
            // setRating value is returned and the GET answer is dropped.
            val currentGeneration = cacheGenerations[cacheKey] ?: 0L

            // Если во время HTTP-запроса рейтинг был изменён или сброшен локально,
            // ответ GET в кэш не пишем и отдаём значение из кэша, если оно есть.
            if (currentGeneration == requestState.generation) {
                ratingCache[cacheKey] = CacheEntry(finalValue, completedAt)
            } else {
                finalValue = ratingCache[cacheKey]?.value ?: finalValue
            }

            if (inFlightRequests[cacheKey] === requestState.deferred) {
                inFlightRequests.remove(cacheKey)
            }
        }

        // If clearCache already completed this deferred with null, this call has no effect on
        // waiters.
        requestState.deferred.complete(finalValue)
        return finalValue
    }

    /**
     * Transport failures and success=false answers both give null, which is then cached with the
     * short TTL.
     */
    private suspend fun requestRatingFromServer(movieToken: String): RatingInfo? {
        val response = executeAuthorizedRequest(
            url = GET_URL,
            movieToken = movieToken,
            rating = null
        ) ?: return null

        if (!response.success) {
            Log.e(TAG, "get.php: ${response.error} ${response.message ?: ""}")
            return null
        }

        return RatingInfo(
            movieToken = response.movieToken ?: movieToken,
            userRating = response.userRating,
            averageRating = response.averageRating,
            ratingsCount = response.ratingsCount ?: 0
        )
    }

    /**
     * An expired entry is removed here, so later lookups miss it instead of reading stale data.
     */
    private fun getValidCachedValue(cacheKey: String, now: Long): CacheEntry? =
        synchronized(cacheLock) {
            val cached = ratingCache[cacheKey]
            if (cached == null || !cached.isExpired(now)) {
                cached
            } else {
                ratingCache.remove(cacheKey)
                null
            }
        }

    /**
     * If the user signed out or lost the profile since the request, there is no key and nothing is
     * cached.
     */
    private fun updateCacheAfterMutation(movieToken: String, value: RatingInfo?) {
        val cacheKey = currentCacheKey(movieToken) ?: return
        synchronized(cacheLock) {
            cacheGenerations[cacheKey] = (cacheGenerations[cacheKey] ?: 0L) + 1L
            ratingCache[cacheKey] = CacheEntry(
                value = value,
                cachedAt = SystemClock.elapsedRealtime()
            )
        }
    }

    /**
     * The key joins profile and token, so profile p1 and token abc give p1|abc, and ratings of
     * different profiles never share an entry.
     */
    private fun currentCacheKey(movieToken: String): String? {
        if (!AllaAuthManager.isSignedIn()) {
            Log.w(TAG, "Пользователь не авторизован")
            return null
        }
        val profileId = AllaAuthManager.currentProfilePublicId?.trim().orEmpty()
        if (profileId.isBlank()) {
            Log.w(TAG, "Не выбран профиль")
            return null
        }
        return "$profileId|$movieToken"
    }

    /**
     * Sends once with the current ID token. On either of the two token error codes it forces a
     * token refresh and retries exactly once. If the refresh gives no token, the first failed
     * answer is returned.
     */
    private suspend fun executeAuthorizedRequest(
        url: String,
        movieToken: String?,
        rating: Int?
    ): RatingsApiResponse? {
        if (!AllaAuthManager.isSignedIn()) {
            Log.w(TAG, "Пользователь не авторизован")
            return null
        }
        val profileId = AllaAuthManager.currentProfilePublicId?.trim().orEmpty()
        if (profileId.isBlank()) {
            Log.w(TAG, "Не выбран профиль")
            return null
        }

        val idToken = AllaAuthManager.getFreshIdToken(forceRefresh = false) ?: return null
        val first = executeRequest(url, idToken, profileId, movieToken, rating)
        val errorCode = first?.error
        if (errorCode == "invalid_firebase_token" || errorCode == "firebase_user_not_found") {
            val refreshedToken = AllaAuthManager.getFreshIdToken(forceRefresh = true) ?: return first
            return executeRequest(url, refreshedToken, profileId, movieToken, rating)
        }
        return first
    }

    private suspend fun executeRequest(
        url: String,
        idToken: String,
        profilePublicId: String,
        movieToken: String?,
        rating: Int?
    ): RatingsApiResponse? = withContext(Dispatchers.IO) {
        // The linked map keeps field order. A blank token and a null rating are left out, so list
        // requests send only id_token and profile_public_id.
        val payload = linkedMapOf<String, Any?>(
            "id_token" to idToken,
            "profile_public_id" to profilePublicId
        )
        if (!movieToken.isNullOrBlank()) {
            payload["movie_token"] = movieToken
        }
        if (rating != null) {
            payload["rating"] = rating
        }

        val json = gson.toJson(payload)
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        try {
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .build()
            // execute blocks the thread, which is why the request runs inside
            // withContext(Dispatchers.IO); use closes the response.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (responseBody.isBlank()) {
                    Log.e(TAG, "Пустой ответ API: HTTP ${response.code}")
                    return@withContext null
                }

                val parsed = gson.fromJson(responseBody, RatingsApiResponse::class.java)
                // A non-2xx answer whose JSON has no error code is marked failed with a made-up
                // code, so HTTP 503 gives http_503. Answers with their own error code, and all 2xx
                // answers, are returned as parsed.
                if (!response.isSuccessful && parsed.error.isNullOrBlank()) {
                    parsed.copy(
                        success = false,
                        error = "http_${response.code}",
                        message = parsed.message ?: "Ошибка сервера HTTP ${response.code}"
                    )
                } else {
                    parsed
                }
            }
        } catch (error: Exception) {
            // Сетевые ошибки и ошибки разбора ответа дают null.
            null
        }
    }

    data class RatingInfo(
        val movieToken: String,
        val userRating: Int?,
        val averageRating: Double?,
        val ratingsCount: Int
    )

    data class RatedMovie(
        val movieToken: String,
        val rating: Int,
        val createdAt: String?,
        val updatedAt: String?
    )

    /**
     * Holds the outcome of the locked decision in getRating: return a cached value, await another
     * caller's load, or run the load with its starting generation.
     */
    private sealed interface RequestState {
        data class Cached(val value: RatingInfo?) : RequestState

        data class Wait(val deferred: CompletableDeferred<RatingInfo?>) : RequestState

        data class Load(
            val deferred: CompletableDeferred<RatingInfo?>,
            val generation: Long
        ) : RequestState
    }

    /**
     * Age is measured with elapsedRealtime, so wall-clock changes do not affect it. A null cached
     * at 1000 ms expires at 31000 ms; a rating cached then expires at 601000 ms.
     */
    private data class CacheEntry(val value: RatingInfo?, val cachedAt: Long) {
        fun isExpired(now: Long): Boolean {
            val ageMs = now - cachedAt
            val limit = if (value == null) EMPTY_CACHE_TTL_MS else CACHE_TTL_MS
            return ageMs >= limit
        }
    }

    /**
     * One shape is parsed for every endpoint, and only the fields a given answer contains are set.
     */
    private data class RatingsApiResponse(
        val success: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val count: Int? = null,
        val removed: Boolean? = null,
        @SerializedName("profile_public_id")
        val profilePublicId: String? = null,
        @SerializedName("movie_token")
        val movieToken: String? = null,
        @SerializedName("user_rating")
        val userRating: Int? = null,
        @SerializedName("average_rating")
        val averageRating: Double? = null,
        @SerializedName("ratings_count")
        val ratingsCount: Int? = null,
        val ratings: List<ServerRatedMovie>? = null
    )

    private data class ServerRatedMovie(
        @SerializedName("movie_token")
        val movieToken: String,
        val rating: Int,
        @SerializedName("created_at")
        val createdAt: String? = null,
        @SerializedName("updated_at")
        val updatedAt: String? = null
    )
}
