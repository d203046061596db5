/*
 * Keeps a per-profile list of favorite movies in SharedPreferences and mirrors changes to a remote
 * JSON API. Add, remove and clear update the local cache at once, then launch a background
 * coroutine that calls the server and then HomePreviewSync.refreshFavorites(). Reads go through
 * getFavorites, which picks the key from the current profile id, or "guest" when there is none,
 * and first moves an old shared list into that key. syncFavorites and loadFavoritesForHomePreview
 * fetch the server's movie tokens and turn each into a Movie through MovieRepository, falling back
 * to cached entries. Every server call passes through executeAuthorizedRequest, which checks
 * sign-in and profile and retries once with a force-refreshed ID token on two specific errors.
 */
package com.zalnovik.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.homepreview.HomePreviewSync
import com.zalnovik.app.homepreview.PreviewMovies
import com.google.firebase.auth.FirebaseAuth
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object FavoritesManager {

    private const val TAG = "FavoritesManager"

    // ── Endpoints ─────────────────────────────────────────────────
    private val LIST_URL = InternalUrls.u12
    /**
     * LIST_URL is requested without a movie token, while ADD_URL and REMOVE_URL each take exactly
     * one token per request.
     */
    private val ADD_URL = InternalUrls.u13
    private val REMOVE_URL = InternalUrls.u14

    // ── SharedPreferences (локальный кеш + миграция) ──────────────
    private const val PREFS_NAME = "favorites_prefs"
    /**
     * Each profile's favorites are stored as a Gson JSON array under this prefix plus the trimmed
     * profile public id.
     */
    private const val PROFILE_KEY_PREFIX = "favorites_profile_"
    /**
     * Key from before per-profile storage; migrateLegacyFavoritesIfNeeded moves it into the first
     * profile key that is read while empty, then deletes it, so only one profile inherits it.
     */
    private const val LEGACY_FAVORITES_KEY = "favorites_list"
    /**
     * Per-profile boolean, set once uploadLegacyLocalFavoritesOnce has added every local token on
     * the server with no failure.
     */
    private const val MIGRATION_KEY_PREFIX = "favorites_migrated_"

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the IO dispatcher
     * suits the blocking OkHttp execute calls; nothing here cancels this scope, so launched server
     * calls outlive the caller.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A request that connects within 15 seconds may still take up to 25 seconds for each read or
     * write before executeRequest catches the timeout and returns null.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first use, which happens only in syncFavorites or loadFavoritesForHomePreview
     * when a server token needs details.
     */
    private val movieRepository by lazy { MovieRepository() }

    // ── Публичный API ─────────────────────────────────────────────

    /**
     * Добавляет фильм: сразу локально, затем POST на сервер
     */
    fun addToFavorites(context: Context, movie: Movie) {
        val appContext = context.applicationContext
        val favorites = getFavorites(appContext).toMutableList()

        // Duplicates are matched by token: if the movie is already stored, the local list is left
        // as is, but the server add below still runs.
        if (favorites.none { it.token == movie.token }) {
            favorites.add(movie)
            saveFavorites(appContext, favorites)
            Log.d(TAG, "Фильм добавлен локально: ${movie.name} (${movie.token})")
        }

        // The Boolean from addOnServer is not checked, so the local entry stays even when the
        // server add fails; the next successful syncFavorites replaces the local list with the
        // server's.
        managerScope.launch {
            addOnServer(movie.token)
            HomePreviewSync.refreshFavorites()
        }
    }

    /**
     * Удаляет фильм: сразу локально, затем POST на сервер
     */
    fun removeFromFavorites(context: Context, token: String) {
        val appContext = context.applicationContext
        val favorites = getFavorites(appContext)

        // Removing a token that is not present still rewrites the list and still sends the server
        // request.
        val updatedFavorites = favorites.filter { it.token != token }
        saveFavorites(appContext, updatedFavorites)
        Log.d(TAG, "Фильм удалён локально: $token")

        managerScope.launch {
            removeOnServer(token)
            HomePreviewSync.refreshFavorites()
        }
    }

    /**
     * Возвращает избранное текущего профиля.
     */
    fun getFavorites(context: Context): List<Movie> {
        val prefs = prefs(context)
        val key = currentProfileFavoritesKey()
        // Migration must run before the read so that the first read after the legacy key existed
        // sees that list under the profile key.
        migrateLegacyFavoritesIfNeeded(prefs, key)

        // No stored value means an empty list, not an error.
        val json = prefs.getString(key, null) ?: return emptyList()
        return parseMovies(json)
    }

    /** Обложки главного экрана: только для авторизованного профиля. */
    internal fun getFavoritesForHomePreview(context: Context, profilePublicId: String): List<Movie> {
        // Returns nothing when signed out or when another profile is active, so a preview for a
        // stale profile never reads another profile's cache; unlike getFavorites, it does no
        // legacy migration.
        if (!AllaAuthManager.isSignedIn() || AllaAuthManager.currentProfilePublicId != profilePublicId) {
            return emptyList()
        }
        val key = PROFILE_KEY_PREFIX + profilePublicId
        val json = prefs(context).getString(key, null) ?: return emptyList()
        return parseMovies(json)
    }

    /**
     * Each call reads and parses the whole stored JSON list again.
     */
    fun isFavorite(context: Context, token: String): Boolean {
        return getFavorites(context).any { it.token == token }
    }

    /**
     * Полностью очищает локальное и серверное избранное текущего профиля.
     * Серверное удаление выполняется через remove.php
     * только для токенов, которые были в локальном избранном текущего профиля.
     */
    fun clearFavorites(context: Context) {
        val appContext = context.applicationContext
        // The tokens are captured before saveFavorites overwrites the list, because the server
        // removal below needs them.
        val oldFavorites = getFavorites(appContext)
        val tokensToRemove = (oldFavorites.map { it.token })
            .distinct()

        saveFavorites(appContext, emptyList())

        // Removals run one after another, one request per token; failures are ignored, and the
        // preview refresh runs after all of them.
        managerScope.launch {
            tokensToRemove.forEach { token ->
                removeOnServer(token)
            }
            HomePreviewSync.refreshFavorites()
        }

        Log.d(TAG, "Избранное текущего профиля очищено")
    }

    /**
     * Синхронизация: авторизованы — list.php; гость — только локальный кеш.
     */
    suspend fun syncFavorites(context: Context): List<Movie> {
        val appContext = context.applicationContext
        // This local snapshot is the result for every early exit, failed request, profile switch
        // and exception below.
        val localFavorites = getFavorites(appContext)

        if (!AllaAuthManager.isSignedIn()) {
            return localFavorites
        }
        // Snapshot of the profile, so that results fetched over the network can be dropped if the
        // user switches profile meanwhile.
        val expectedProfile = AllaAuthManager.currentProfilePublicId
            ?.trim()
            .takeIf { !it.isNullOrBlank() }
            ?: return localFavorites

        return withContext(Dispatchers.IO) {
            try {
                // Runs before the list request so that favorites kept only on the device appear in
                // the server's list.
                uploadLegacyLocalFavoritesOnce(appContext, expectedProfile, localFavorites)

                // A null result (no auth, failed request or no favorites field) keeps the local
                // list; an empty server list does clear the local one.
                val serverTokens = loadServerTokens() ?: return@withContext localFavorites

                val localMap = localFavorites.associateBy { it.token }
                // The Semaphore limits detail fetches to 4 at a time, and awaitAll keeps the
                // server order; with 10 tokens at most 4 are in flight, and a token with no detail
                // and no cached copy is dropped by filterNotNull.
                val resolved = coroutineScope {
                    val sem = Semaphore(4)
                    serverTokens.map { token ->
                        async {
                            sem.withPermit {
                                val detail = movieRepository.getMovieDetail(token)
                                if (detail != null) {
                                    Movie(
                                        detail.id,
                                        detail.token,
                                        detail.name,
                                        detail.originalName,
                                        detail.year,
                                        detail.poster,
                                        detail.ratingKp,
                                        detail.ratingImdb,
                                        detail.description,
                                        detail.heroVideoMp4,
                                        detail.trailerUrl,
                                        categoryName = detail.categoryName,
                                        ratingTmdb = detail.ratingTmdb
                                    )
                                } else {
                                    localMap[token]
                                }
                            }
                        }
                    }.awaitAll().filterNotNull()
                }

                // If the profile changed while fetching, the result belongs to the old profile,
                // and saveFavorites would write it under the new profile's key.
                if (AllaAuthManager.currentProfilePublicId?.trim() != expectedProfile) {
                    return@withContext localFavorites
                }
                saveFavorites(appContext, resolved)
                Log.d(TAG, "Синхронизация завершена: ${resolved.size}")
                resolved
            } catch (e: Exception) {
                localFavorites
            }
        }
    }

    /** Один раз загружает старое локальное избранное в профиль на сервере. */
    private suspend fun uploadLegacyLocalFavoritesOnce(
        context: Context,
        profilePublicId: String,
        localFavorites: List<Movie>
    ) {
        val prefs = prefs(context)
        val migrationKey = MIGRATION_KEY_PREFIX + profilePublicId
        // Once the flag is set for this profile, the legacy upload never runs again for it.
        if (prefs.getBoolean(migrationKey, false)) return

        // Tokens are trimmed, blanks dropped and duplicates removed; an empty list leaves complete
        // as true, so the flag is set without any request.
        val legacyTokens = localFavorites
            .map { it.token.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // The flag is set only if every add succeeded; one failure makes the next sync send all
        // tokens again, including those already added.
        var complete = true
        legacyTokens.forEach { token ->
            if (!addOnServer(token)) complete = false
        }
        if (complete) {
            prefs.edit().putBoolean(migrationKey, true).apply()
        }
    }

    /**
     * Загружает только токены и детали нужных для превью фильмов.
     * Прерывается с результатом null, как только `stillCurrent` вернёт false.
     */
    internal suspend fun loadFavoritesForHomePreview(
        context: Context,
        profilePublicId: String,
        stillCurrent: () -> Boolean
    ): List<Movie>? = withContext(Dispatchers.IO) {
        // Returning null means "abandon this load", which callers can tell apart from an empty
        // list meaning "no favorites".
        if (!stillCurrent()) return@withContext null
        val cachedByToken = getFavoritesForHomePreview(context, profilePublicId)
            .associateBy { it.token }
        val serverTokens = loadServerTokens(profilePublicId) ?: return@withContext null
        // The counts are logged only in debuggable builds.
        if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.util.Log.d("ZalnoVikPreview", "favorites serverCount=${serverTokens.size} cacheCount=${cachedByToken.size}")
        }
        val resolved = mutableListOf<Movie>()
        // Only the first 20 server tokens are resolved, in server order.
        for (token in serverTokens.take(20)) {
            if (!stillCurrent()) return@withContext null
            // A cached movie is reused only if PreviewMovies.select keeps it when given alone;
            // otherwise its details are fetched again.
            val cached = cachedByToken[token]?.takeIf { PreviewMovies.select(listOf(it)).isNotEmpty() }
            val movie = cached ?: movieRepository.getMovieDetail(token)?.let { detail ->
                Movie(
                    detail.id,
                    detail.token,
                    detail.name,
                    detail.originalName,
                    detail.year,
                    detail.poster,
                    detail.ratingKp,
                    detail.ratingImdb,
                    detail.description,
                    detail.heroVideoMp4,
                    detail.trailerUrl,
                    categoryName = detail.categoryName,
                    ratingTmdb = detail.ratingTmdb
                )
            }
            // A single token that cannot be resolved aborts the whole preview with null instead of
            // returning a partial list.
            if (movie == null) return@withContext null
            resolved += movie
        }
        // A list is returned only if it is still current and either the server has no favorites
        // (giving an empty list) or select keeps every movie; for example, 20 resolved with 19
        // kept gives null.
        if (stillCurrent() && (serverTokens.isEmpty() || PreviewMovies.select(resolved).size == resolved.size)) {
            resolved
        } else null
    }

    /**
     * expectedProfile makes the request refuse to run under a different profile; errors are logged
     * only when it is absent, that is, from syncFavorites.
     */
    private suspend fun loadServerTokens(expectedProfile: String? = null): List<String>? {
        val response = executeAuthorizedRequest(LIST_URL, movieToken = null, expectedProfile) ?: return null
        if (!response.success) {
            if (expectedProfile == null) {
                Log.e(TAG, "list.php: ${response.error} ${response.message.orEmpty()}")
            }
            return null
        }
        val favorites = response.favorites ?: return null
        // Tokens are trimmed, blanks dropped and duplicates removed, keeping the first occurrence
        // in server order.
        return favorites
            .map { it.movieToken.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Returns false when not authorized, when the request or parse fails, or when the server
     * reports success=false.
     */
    private suspend fun addOnServer(movieToken: String): Boolean {
        val response = executeAuthorizedRequest(ADD_URL, movieToken) ?: return false
        if (!response.success) {
            Log.e(TAG, "add.php: ${response.error} ${response.message.orEmpty()}")
        }
        return response.success
    }

    /**
     * Same result rules as addOnServer, for the removal endpoint.
     */
    private suspend fun removeOnServer(movieToken: String): Boolean {
        val response = executeAuthorizedRequest(REMOVE_URL, movieToken) ?: return false
        if (!response.success) {
            Log.e(TAG, "remove.php: ${response.error} ${response.message.orEmpty()}")
        }
        return response.success
    }

    private suspend fun executeAuthorizedRequest(
        url: String,
        movieToken: String?,
        expectedProfile: String? = null
    ): FavoritesApiResponse? {
        // Returns before any network work when signed out or when no non-blank profile id is set.
        if (!AllaAuthManager.isSignedIn()) return null
        val profilePublicId = AllaAuthManager.currentProfilePublicId
            ?.trim()
            .takeIf { !it.isNullOrBlank() }
            ?: return null
        if (expectedProfile != null && profilePublicId != expectedProfile) return null

        // The Firebase uid is read before the suspending token fetch, so a user switch during that
        // suspension is detected below.
        val expectedFirebaseUid = FirebaseAuth.getInstance().currentUser?.uid
        val idToken = AllaAuthManager.getFreshIdToken(forceRefresh = false) ?: return null
        // This check runs only when expectedProfile is given, because getFreshIdToken suspends and
        // the profile or user may change in between.
        if (expectedProfile != null &&
            (AllaAuthManager.currentProfilePublicId != expectedProfile ||
                FirebaseAuth.getInstance().currentUser?.uid != expectedFirebaseUid)
        ) return null

        val first = executeRequest(url, idToken, profilePublicId, movieToken)
        // One retry with a force-refreshed ID token on these two errors; if the refresh yields
        // null, the first failed response is returned.
        if (first?.error == "invalid_firebase_token" || first?.error == "firebase_user_not_found") {
            val fresh = AllaAuthManager.getFreshIdToken(forceRefresh = true) ?: return first
            return executeRequest(url, fresh, profilePublicId, movieToken)
        }
        return first
    }

    private fun executeRequest(
        url: String,
        idToken: String,
        profilePublicId: String,
        movieToken: String?
    ): FavoritesApiResponse? {
        // The list request differs from add and remove only by having no movie_token field.
        val payload = mutableMapOf<String, String>(
            "id_token" to idToken,
            "profile_public_id" to profilePublicId
        )
        if (!movieToken.isNullOrBlank()) {
            payload["movie_token"] = movieToken
        }

        val requestBody = gson.toJson(payload)
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        return try {
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Accept", "application/json")
                .build()
            // Blocking call; every caller reaches it from a coroutine on Dispatchers.IO.
            val rawResponse = httpClient.newCall(request).execute()
            rawResponse.use { response ->
                val bodyStr = response.body?.string().orEmpty()
                // A blank body becomes null, which callers treat the same as a network failure.
                if (bodyStr.isBlank()) {
                    Log.e(TAG, "Пустой ответ API: HTTP ${response.code}")
                    return null
                }
                val parsed = gson.fromJson(bodyStr, FavoritesApiResponse::class.java)
                // A non-2xx reply without its own error gets a made-up one, e.g. HTTP 503 becomes
                // error "http_503"; an error the server supplies is kept even on non-2xx.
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
            // Network and JSON parse exceptions are logged by class name only and turn into null.
            Log.e(TAG, "Ошибка запроса избранного: ${e.javaClass.simpleName}")
            null
        }
    }

    // ── Вспомогательные методы ────────────────────────────────────

    private fun saveFavorites(context: Context, favorites: List<Movie>) {
        // Blank tokens are dropped and the first entry for each token is kept, so the stored list
        // holds each token once.
        val uniqueFavorites = favorites
            .filter { it.token.isNotBlank() }
            .distinctBy { it.token }
        val json = gson.toJson(uniqueFavorites)
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next getFavorites sees the change.
        prefs(context).edit()
            .putString(currentProfileFavoritesKey(), json)
            .apply()
    }

    private fun migrateLegacyFavoritesIfNeeded(prefs: SharedPreferences, profileKey: String) {
        // An existing profile entry, even an empty list, blocks the migration, so the legacy list
        // moves into only one profile key.
        if (prefs.contains(profileKey)) return

        val legacyJson = prefs.getString(LEGACY_FAVORITES_KEY, null) ?: return
        prefs.edit()
            .putString(profileKey, legacyJson)
            .remove(LEGACY_FAVORITES_KEY)
            .apply()
    }

    /**
     * Malformed or null JSON yields an empty list instead of throwing, filtered the same way as
     * saveFavorites.
     */
    private fun parseMovies(json: String): List<Movie> {
        return try {
            val type = object : TypeToken<List<Movie>>() {}.type
            val movies: List<Movie> = gson.fromJson(json, type) ?: emptyList()
            movies
                .filter { it.token.isNotBlank() }
                .distinctBy { it.token }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A missing or blank profile id maps to the shared "guest" key, so all signed-out use shares
     * one list.
     */
    private fun currentProfileFavoritesKey(): String {
        val profileId = AllaAuthManager.currentProfilePublicId?.trim()
            .takeIf { !it.isNullOrBlank() } ?: "guest"
        return PROFILE_KEY_PREFIX + profileId
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Модели ответа API ─────────────────────────────────────────

    private data class FavoritesApiResponse(
        val success: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val count: Int? = null,
        val favorites: List<ServerFavorite>? = null,
        @SerializedName("movie_token") val movieToken: String? = null,
        val deleted: Boolean? = null
    )

    /**
     * Gson maps each element of the response's favorites array to this; movie_token is the value
     * loadServerTokens trims and deduplicates.
     */
    private data class ServerFavorite(
        @SerializedName("movie_token") val movieToken: String,
        @SerializedName("created_at") val createdAt: String? = null
    )
}
