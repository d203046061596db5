/*
 * Keeps a watch history for each profile in SharedPreferences and mirrors each change to a JSON
 * history API. Add, remove and clear update the stored list at once, then launch the matching
 * server call on a background IO scope without waiting for it. syncHistory and
 * syncHistoryWithTimeout read the server list, upload local-only entries once per profile (tracked
 * by a boolean flag), fill entries in from MovieRepository details and rewrite the local list.
 * Every server call goes through executeAuthorizedRequest, which needs a signed-in user and a
 * non-blank profile id. The storage key follows AllaAuthManager.currentProfilePublicId at call
 * time, so a profile switch changes which list is read and written.
 */
package com.zalnovik.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HistoryManager {

    private const val PREFS_NAME = "history_prefs"
    private const val LEGACY_HISTORY_KEY = "watch_history"
    /**
     * Each profile's list is stored under this prefix plus the trimmed profile id, or plus "guest"
     * when there is none.
     */
    private const val PROFILE_KEY_PREFIX = "watch_history_profile_"
    /**
     * This prefix plus the profile id forms a flag saying that profile's local entries were
     * uploaded; once it is true, uploadLegacyHistoryOnce returns at once and syncHistory computes
     * no uploads.
     */
    private const val MIGRATION_KEY_PREFIX = "watch_history_migrated_"
    /**
     * Caps the stored list, the limit sent to the list endpoint and the enriched list built in
     * syncHistory.
     */
    private const val MAX_LOCAL_ITEMS = 100
    private const val TAG = "HistoryManager"

    private val ADD_URL   = InternalUrls.u16
    private val LIST_URL  = InternalUrls.u17
    private val REMOVE_URL = InternalUrls.u18
    private val CLEAR_URL = InternalUrls.u19

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed fire-and-forget call from cancelling the scope, so later
     * launches still run; the scope is never cancelled here, so calls outlive the screen that
     * started them.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val movieRepository: MovieRepository by lazy { MovieRepository() }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * One shape serves all four endpoints. Every field has a default, so Kotlin emits a no-arg
     * constructor that Gson uses; a body without "success" therefore reads as a failure.
     */
    private data class HistoryApiResponse(
        @SerializedName("success")    val success: Boolean = false,
        @SerializedName("error")      val error: String? = null,
        @SerializedName("message")    val message: String? = null,
        @SerializedName("count")      val count: Int? = null,
        @SerializedName("history")    val history: List<ServerHistoryEntry>? = null,
        @SerializedName("history_id") val historyId: Int? = null,
        @SerializedName("content_token") val contentToken: String? = null,
        @SerializedName("deleted_count") val deletedCount: Int? = null
    )

    /**
     * Rows are matched to local movies only by contentToken; syncHistory also reuses id when no
     * detail is found.
     */
    internal data class ServerHistoryEntry(
        @SerializedName("id")               val id: Int,
        @SerializedName("content_type")     val contentType: String,
        @SerializedName("content_token")    val contentToken: String,
        @SerializedName("season_number")    val seasonNumber: Int? = null,
        @SerializedName("episode_number")   val episodeNumber: Int? = null,
        @SerializedName("channel_id")       val channelId: Int? = null,
        @SerializedName("watched_seconds")  val watchedSeconds: Int = 0,
        @SerializedName("duration_seconds") val durationSeconds: Int = 0,
        @SerializedName("completed")        val completed: Int = 0,
        @SerializedName("first_watched_at") val firstWatchedAt: String? = null,
        @SerializedName("last_watched_at")  val lastWatchedAt: String? = null
    )

    /**
     * Moves the movie to the front, removing any entry with the same token, so [A, B, C] plus B
     * becomes [B, A, C]. It then trims to the cap, saves, and reports the position to the server.
     */
    fun addToHistory(context: Context, movie: Movie) {
        val appContext = context.applicationContext
        val currentList = getHistory(appContext).toMutableList()

        currentList.removeAll { it.token == movie.token }
        currentList.add(0, movie)

        /**
         * Dropping from the end discards the oldest entries, because new ones go in at index 0.
         */
        while (currentList.size > MAX_LOCAL_ITEMS) {
            currentList.removeAt(currentList.lastIndex)
        }

        saveHistory(appContext, currentList)

        /**
         * The result is ignored, so the local change stays even when the user is signed out or the
         * request fails.
         */
        managerScope.launch {
            addOnServer(
                movie = movie,
                watchedSeconds = movie.lastPosSec.coerceAtLeast(0),
                durationSeconds = 0,
                completed = false
            )
        }
    }

    fun getHistory(context: Context): List<Movie> {
        val prefs = prefs(context)
        val profileKey = currentProfileHistoryKey()

        // This must run before the read, so the first read of a profile with no key of its own
        // takes over the older single-list history.
        migrateLegacyHistoryIfNeeded(prefs, profileKey)

        // A missing key gives an empty list; malformed JSON also gives one, inside parseMovies.
        val json = prefs.getString(profileKey, null) ?: return emptyList()
        return parseMovies(json)
    }

    fun clearHistory(context: Context) {
        val appContext = context.applicationContext
        // An empty list is written instead of removing the key, so the profile key still exists
        // and migrateLegacyHistoryIfNeeded cannot copy legacy data back into it.
        saveHistory(appContext, emptyList())

        managerScope.launch {
            clearOnServer()
        }

        Log.d(TAG, "История текущего профиля очищена")
    }

    fun removeFromHistory(context: Context, token: String) {
        val appContext = context.applicationContext
        val currentList = getHistory(appContext)
        // Only exact token matches are removed; a token with extra spaces is kept.
        val updated = currentList.filter { it.token != token }
        saveHistory(appContext, updated)

        managerScope.launch {
            removeOnServer(token)
        }

        Log.d(TAG, "Удалено из истории: $token")
    }

    /**
     * Без авторизации или без профиля возвращает локальную историю,
     * иначе загружает историю текущего профиля с сервера.
     */
    suspend fun syncHistory(context: Context): List<Movie> {
        val appContext = context.applicationContext
        // The local list is read first, so both early returns and the offline path return the same
        // list.
        val localHistory = getHistory(appContext)

        if (!AllaAuthManager.isSignedIn()) {
            Log.d(TAG, "Пользователь не авторизован — показываем локальную историю")
            return localHistory
        }

        // This is the same check executeAuthorizedRequest makes: a blank id after trimming counts
        // as missing.
        val profilePublicId = AllaAuthManager.currentProfilePublicId?.trim()?.takeIf { it.isNotBlank() }
        if (profilePublicId == null) {
            Log.e(TAG, "Не найден currentProfilePublicId")
            return localHistory
        }

        return withContext(Dispatchers.IO) {
            // Null means any failure, including success=false; an empty list means the server
            // holds no entries.
            val serverEntries = loadServerHistory()
            if (serverEntries == null) {
                // API недоступен: оставляем локальную профильную историю как офлайн-режим.
                return@withContext localHistory
            }

            // Uploads are local entries missing from the server, and only while the flag is unset.
            // Example: local [A, B], server [B], flag false gives [A].
            val localToUpload = if (
                localHistory.isNotEmpty() &&
                prefs(appContext).getBoolean(MIGRATION_KEY_PREFIX + profilePublicId, false) == false
            ) {
                localHistory.filter { local -> serverEntries.none { it.contentToken == local.token } }
            } else {
                emptyList()
            }

            if (localToUpload.isNotEmpty()) {
                // The flag is checked again inside, and it is set there only when every upload
                // succeeds.
                uploadLegacyHistoryOnce(appContext, profilePublicId, localToUpload)
            }

            // Tokens are made unique so each detail is fetched once, one request after another.
            val detailTokens = serverEntries
                .filter { it.contentToken.isNotBlank() }
                .map { it.contentToken }
                .distinct()

            // A failed detail fetch is logged and skipped; that entry then falls back to the bare
            // movie built below.
            val details = detailTokens.mapNotNull { token ->
                try {
                    movieRepository.getMovieDetail(token)
                } catch (e: Exception) {
                    Log.e(TAG, "Не удалось загрузить деталку фильма $token", e)
                    null
                }
            }

            // Keys are trimmed here and looked up with a trimmed token, so tokens that differ only
            // in outer spaces still match.
            val byToken = details.associateBy { it.token.trim() }
            // Server order is kept. A movie built from details starts at position 0, because
            // watchedSeconds from the entry is not copied. Without details, the name comes from
            // the token with underscores as spaces ("a_b" becomes "a b"), and streamUrl holds the
            // token.
            val enrichedServer = serverEntries
                .filter { it.contentToken.isNotBlank() }
                .map { entry ->
                    byToken[entry.contentToken.trim()]?.let { detail ->
                        Movie(
                            id = detail.id,
                            token = detail.token,
                            name = detail.name,
                            originalName = detail.originalName,
                            year = detail.year,
                            poster = detail.poster,
                            ratingKp = detail.ratingKp,
                            ratingImdb = detail.ratingImdb,
                            description = detail.description,
                            heroVideoMp4 = detail.heroVideoMp4,
                            trailerUrl = detail.trailerUrl,
                            streamUrl = null,
                            lastPosSec = 0,
                            categoryName = detail.categoryName,
                            ratingTmdb = detail.ratingTmdb
                        )
                    } ?: Movie(
                        id = entry.id,
                        token = entry.contentToken,
                        name = entry.contentToken.replace('_', ' '),
                        poster = "",
                        ratingKp = null,
                        ratingImdb = null,
                        description = "",
                        streamUrl = entry.contentToken
                    )
                }
                .distinctBy { it.token }
                .take(MAX_LOCAL_ITEMS)

            // Локальная копия истории профиля сохраняет только записи, которых нет на сервере.
            val migrated = prefs(appContext).getBoolean(MIGRATION_KEY_PREFIX + profilePublicId, false)
            // Keeps local entries missing from the server, unless the flag is now set and the
            // entry was uploaded in this call. Example: local [A, B], server [B]. If A uploads,
            // the flag is set and nothing is kept; if it fails, [A] is kept for the next sync.
            val unsynced = localHistory.filter { local ->
                serverEntries.none { it.contentToken == local.token } &&
                    !(migrated && localToUpload.any { it.token == local.token })
            }
            // Only these leftovers are saved; the enriched server list is returned but not stored,
            // so getHistory afterwards sees just the unsynced entries.
            saveHistory(appContext, unsynced)
            // The flag is set here only when no unsynced local items remain, so later syncs skip
            // the upload step.
            if (unsynced.isEmpty()) {
                // With an empty local history, the first successful sync sets the flag straight
                // away.
                prefs(appContext).edit().putBoolean(MIGRATION_KEY_PREFIX + profilePublicId, true).apply()
            }

            return@withContext enrichedServer
        }
    }

    /**
     * Sends entries oldest first, since the list is stored newest first, with progress, duration
     * and completion all zero.
     */
    private suspend fun uploadLegacyHistoryOnce(
        context: Context,
        profilePublicId: String,
        localHistory: List<Movie>
    ) {
        val prefs = prefs(context)
        val migrationKey = MIGRATION_KEY_PREFIX + profilePublicId
        // The flag is checked again so that callers such as syncHistoryWithTimeout, which pass the
        // full local list, also upload only once.
        if (prefs.getBoolean(migrationKey, false)) return

        var allUploaded = true
        localHistory.asReversed().forEach { movie ->
            val detail = movieRepository.getMovieDetail(movie.token)
            // Details replace the stored movie when they exist; otherwise the local copy is sent
            // as stored.
            val movieForServer = detail?.let {
                Movie(
                    id = it.id,
                    token = it.token,
                    name = it.name,
                    originalName = it.originalName,
                    year = it.year,
                    poster = it.poster,
                    ratingKp = it.ratingKp,
                    ratingImdb = it.ratingImdb,
                    description = it.description,
                    heroVideoMp4 = it.heroVideoMp4,
                    trailerUrl = it.trailerUrl,
                    categoryName = it.categoryName,
                    ratingTmdb = it.ratingTmdb
                )
            } ?: movie

            val uploaded = addOnServer(
                movie = movieForServer,
                watchedSeconds = 0,
                durationSeconds = 0,
                completed = false
            )
            // One failure leaves the flag unset, so the next syncHistory retries, sending only
            // entries still missing from the server list.
            if (!uploaded) allUploaded = false
        }

        if (allUploaded) {
            prefs.edit().putBoolean(migrationKey, true).apply()
        }
    }

    /**
     * Returns true only when the server answers success. Content type comes from the category
     * slug, and negative seconds are sent as 0.
     */
    private suspend fun addOnServer(
        movie: Movie,
        watchedSeconds: Int,
        durationSeconds: Int,
        completed: Boolean
    ): Boolean {
        val payload = linkedMapOf<String, Any>(
            "content_token" to movie.token,
            "content_type" to contentTypeForHistory(movie),
            "watched_seconds" to watchedSeconds.coerceAtLeast(0),
            "duration_seconds" to durationSeconds.coerceAtLeast(0),
            "completed" to completed
        )

        // Null here covers being signed out, having no profile or token, a network or parse error,
        // or an empty body.
        val response = executeAuthorizedRequest(ADD_URL, payload) ?: return false
        if (!response.success) {
            Log.e(TAG, "history/add.php: ${response.error} ${response.message.orEmpty()}")
        }
        return response.success
    }

    /**
     * Asks for at most MAX_LOCAL_ITEMS rows and returns null on any failure. Blank tokens are
     * dropped, and the first row for each token is kept, so server order decides which duplicate
     * survives.
     */
    private suspend fun loadServerHistory(): List<ServerHistoryEntry>? {
        val response = executeAuthorizedRequest(
            url = LIST_URL,
            extraPayload = mapOf("limit" to MAX_LOCAL_ITEMS)
        ) ?: return null

        if (!response.success) {
            Log.e(TAG, "history/list.php: ${response.error} ${response.message.orEmpty()}")
            return null
        }

        return response.history.orEmpty()
            .filter { it.contentToken.isNotBlank() }
            .distinctBy { it.contentToken }
    }

    /**
     * Removes by content_token for the current profile; false covers both failures and
     * success=false.
     */
    private suspend fun removeOnServer(contentToken: String): Boolean {
        val response = executeAuthorizedRequest(
            url = REMOVE_URL,
            extraPayload = mapOf("content_token" to contentToken)
        ) ?: return false

        if (!response.success) {
            Log.e(TAG, "history/remove.php: ${response.error} ${response.message.orEmpty()}")
        }
        return response.success
    }

    /**
     * The payload holds only the token and profile id added in executeRequest, so the whole
     * profile's server history is cleared.
     */
    private suspend fun clearOnServer(): Boolean {
        val response = executeAuthorizedRequest(
            url = CLEAR_URL,
            extraPayload = emptyMap<String, Any>()
        ) ?: return false

        if (!response.success) {
            Log.e(TAG, "history/clear.php: ${response.error} ${response.message.orEmpty()}")
        }
        return response.success
    }

    /**
     * Общий авторизованный запрос к history API.
     *
     * Если backend возвращает invalid_firebase_token / firebase_user_not_found,
     * выполняется один автоматический retry с принудительным refresh Firebase ID Token.
     */
    private suspend fun executeAuthorizedRequest(
        url: String,
        extraPayload: Map<String, Any>
    ): HistoryApiResponse? {
        // The profile and token are read when the request runs, so a launched call that runs after
        // a profile switch goes to the new profile.
        if (!AllaAuthManager.isSignedIn()) return null
        val profilePublicId = AllaAuthManager.currentProfilePublicId?.trim()?.takeIf { it.isNotBlank() }
            ?: return null

        val firstToken = AllaAuthManager.getFreshIdToken(forceRefresh = false) ?: return null
        val firstAttempt = executeRequest(url, firstToken, profilePublicId, extraPayload)
        // Only these two error codes trigger a retry. A null first attempt (network failure) has a
        // null error, so it is returned without one.
        if (firstAttempt?.error != "invalid_firebase_token" &&
            firstAttempt?.error != "firebase_user_not_found"
        ) {
            return firstAttempt
        }

        // If the forced refresh gives no token, the first failed response is returned so callers
        // still see its error.
        val refreshedToken = AllaAuthManager.getFreshIdToken(forceRefresh = true) ?: return firstAttempt
        return executeRequest(url, refreshedToken, profilePublicId, extraPayload)
    }

    /**
     * Builds a JSON body with id_token and profile_public_id, then the extras, so an extra with
     * the same key would overwrite them. execute() blocks the calling thread.
     */
    private fun executeRequest(
        url: String,
        idToken: String,
        profilePublicId: String,
        extraPayload: Map<String, Any>
    ): HistoryApiResponse? {
        val payload = linkedMapOf<String, Any>(
            "id_token" to idToken,
            "profile_public_id" to profilePublicId
        ).apply {
            putAll(extraPayload)
        }

        val body = gson.toJson(payload).toRequestBody("application/json; charset=utf-8".toMediaType())
        return try {
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .build()
            // use closes the response on every path, including the early return.
            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (raw.isBlank()) {
                    Log.e(TAG, "Пустой ответ API: HTTP ${response.code}")
                    // This return leaves executeRequest itself, because use is inline.
                    return null
                }

                val parsed = gson.fromJson(raw, HistoryApiResponse::class.java)
                // A non-2xx reply with no error field becomes a failure. Example: HTTP 500 with
                // {"message":"x"} gives success=false, error "http_500", message "x". A non-2xx
                // reply with its own error is returned as parsed.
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
        } catch (e: Exception) {
            // Any exception, including malformed JSON, is treated the same as a network failure.
            null
        }
    }

    private fun contentTypeForHistory(movie: Movie): String {
        // A null slug becomes empty and maps to "movie"; matching uses substrings of the
        // lowercased slug, so "tv-series-2" gives "series".
        val category = movie.categorySlug.orEmpty().lowercase()
        return if (
            category.contains("series") ||
            category.contains("serial") ||
            category.contains("tv-series") ||
            category.contains("сериал")
        ) {
            "series"
        } else {
            "movie"
        }
    }

    /**
     * Applies the same rules as parseMovies: no blank tokens, the first entry per token, and at
     * most MAX_LOCAL_ITEMS. apply() updates memory at once and writes to disk in the background.
     */
    private fun saveHistory(context: Context, history: List<Movie>) {
        val unique = history
            .filter { it.token.isNotBlank() }
            .distinctBy { it.token }
            .take(MAX_LOCAL_ITEMS)

        prefs(context)
            .edit()
            .putString(currentProfileHistoryKey(), gson.toJson(unique))
            .apply()
    }

    private fun migrateLegacyHistoryIfNeeded(
        prefs: SharedPreferences,
        profileKey: String
    ) {
        // Runs only while the current profile has no key of its own. The legacy list moves to the
        // first profile key read, possibly "guest", so only that profile inherits it.
        if (prefs.contains(profileKey)) return

        val legacyJson = prefs.getString(LEGACY_HISTORY_KEY, null) ?: return
        prefs.edit()
            .putString(profileKey, legacyJson)
            .remove(LEGACY_HISTORY_KEY)
            .apply()
    }

    /**
     * Malformed JSON, or a literal null that Gson maps to null, gives an empty list instead of an
     * exception.
     */
    private fun parseMovies(json: String): List<Movie> {
        return try {
            val type = object : TypeToken<List<Movie>>() {}.type
            (gson.fromJson<List<Movie>>(json, type) ?: emptyList())
                .filter { it.token.isNotBlank() }
                .distinctBy { it.token }
                .take(MAX_LOCAL_ITEMS)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun currentProfileHistoryKey(): String {
        // Without a profile id, signed-out use and signed-in use without a profile share the
        // "guest" list.
        val nameBased = AllaAuthManager.currentProfilePublicId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "guest"

        return PROFILE_KEY_PREFIX + nameBased
    }

    private fun prefs(context: Context): SharedPreferences {
        // The application context is used so no Activity is held.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Only the server is updated, and the call waits for it; the local list is untouched and the
     * result is dropped.
     */
    internal suspend fun addToHistoryAction(movie: Movie) {
        // Обогащаем данные через detail, иначе берём исходный фильм
        val detail = movieRepository.getMovieDetail(movie.token)
        val enriched = if (detail != null) {
            // The positional arguments depend on Movie's constructor order; fields not passed keep
            // their defaults.
            Movie(detail.id, detail.token, detail.name, detail.originalName, detail.year,
                detail.poster, detail.ratingKp, detail.ratingImdb, detail.description,
                detail.heroVideoMp4, detail.trailerUrl, categoryName = detail.categoryName, ratingTmdb = detail.ratingTmdb)
        } else movie
        addOnServer(enriched, 0, 0, false)
    }

    internal suspend fun clearHistoryAction() {
        // Server only; the local list is left as it is.
        clearOnServer()
    }

    internal suspend fun removeFromHistoryAction(token: String) {
        // Server only; the local list keeps the token.
        removeOnServer(token)
    }

    internal suspend fun fetchServerMovie(entry: ServerHistoryEntry): Movie? {
        // Returns null when there are no details; exceptions from the repository are not caught
        // here.
        val detail = movieRepository.getMovieDetail(entry.contentToken) ?: return null
        return Movie(detail.id, detail.token, detail.name, detail.originalName, detail.year,
            detail.poster, detail.ratingKp, detail.ratingImdb, detail.description,
            detail.heroVideoMp4, detail.trailerUrl, categoryName = detail.categoryName,
            ratingTmdb = detail.ratingTmdb)
    }

    /**
     * The semaphore caps concurrent fetches. A null result or the 8-second timeout falls back to
     * the local movie with the exact same token, and null (entry dropped) when there is none.
     */
    internal suspend fun resolveServerEntry(semaphore: Semaphore, localByToken: Map<String, Movie>, entry: ServerHistoryEntry): Movie? {
        semaphore.withPermit {
            // При ошибке или таймауте берём локальную копию
            val movie = withTimeoutOrNull(8_000) { fetchServerMovie(entry) }
            // Returning from inside withPermit still releases the permit.
            return movie ?: localByToken[entry.contentToken]
        }
    }

    /**
     * async children join the caller's scope, with at most four fetches at once. awaitAll keeps
     * server order, and one failing child fails the whole call and cancels the rest.
     */
    internal suspend fun CoroutineScope.resolveServerHistory(serverEntries: List<ServerHistoryEntry>, localByToken: Map<String, Movie>): List<Movie> {
        val semaphore = Semaphore(4)
        return serverEntries.map { entry -> async { resolveServerEntry(semaphore, localByToken, entry) } }
            .awaitAll().filterNotNull()
    }

    internal suspend fun syncHistoryWithTimeout(
        localHistory: List<Movie>,
        appContext: Context?,
        profilePublicId: String,
    ): List<Movie> {
        // The whole sync, uploads included, must finish within 20 seconds, or the local list is
        // returned unchanged.
        return withTimeoutOrNull(20000L) {
            try {
                // The full local list is passed here, not only entries missing from the server,
                // and it runs before the server list is read.
                uploadLegacyHistoryOnce(appContext!!, profilePublicId, localHistory)
                // If the server cannot be read, the local list is returned and nothing is saved.
                val serverHistory = loadServerHistory() ?: return@withTimeoutOrNull localHistory
                Log.d("HistoryManager", "Сервер вернул записей истории: ${serverHistory.size}")
                // A later duplicate token replaces the stored movie but keeps the first one's
                // position.
                val localByToken = LinkedHashMap<String, Movie>(localHistory.size)
                localHistory.forEach { localByToken[it.token] = it }
                val merged = coroutineScope {
                    resolveServerHistory(serverHistory, localByToken).toMutableList().apply {
                        val indicesByToken = HashMap<String, Int>(size)
                        // putIfAbsent keeps the first index when resolved movies share a token.
                        forEachIndexed { index, item -> indicesByToken.putIfAbsent(item.token, index) }
                        localByToken.forEach { (token, local) ->
                            val idx = indicesByToken[token]
                            if (idx != null) {
                                val serverItem = get(idx)
                                val localProgress = local.resumeTime ?: -1
                                val serverProgress = serverItem.resumeTime ?: -1
                                // The local copy wins with more progress, or when the server has
                                // no positive progress and the local copy has progress or a chosen
                                // link. Examples: local 120 and server 60 keep local; local null
                                // and server 0 keep local only with a link.
                                if (localProgress > serverProgress || serverProgress <= 0 && (localProgress > 0 || !local.currentSelectedLink.isNullOrBlank() || !local.selectedLinkToken.isNullOrBlank())) {
                                    set(idx, local.copy())
                                } else {
                                    set(idx, serverItem.copy())
                                }
                            } else {
                                // Local-only entries go after all server entries, in local order.
                                add(local.copy())
                            }
                        }
                    }
                }
                // Saving trims to the cap, so local-only entries at the end are cut first. For 100
                // server entries plus 3 local-only ones, 103 are returned but 100 are saved.
                saveHistory(appContext!!, merged)
                Log.d("HistoryManager", "Синхронизация истории завершена: ${merged.size}")
                merged
            } catch (e: Exception) {
                // Any failure, including an upload, a detail fetch or a missing context, falls
                // back to the unchanged local list.
                localHistory
            }
        } ?: run {
            // Reached only when the 20-second limit expires before a result.
            Log.e("HistoryManager", "Таймаут синхронизации истории — показываем локальный кэш")
            localHistory
        }
    }
}
