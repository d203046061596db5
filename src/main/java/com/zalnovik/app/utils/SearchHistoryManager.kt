/*
 * Keeps a per-profile list of recent search queries in SharedPreferences and mirrors each change
 * to a server in the background. addSearch, removeSearch and clearHistory update the local JSON
 * list first. Each then launches a coroutine that posts to the matching endpoint through
 * executeAuthorizedRequest, and the result is dropped. syncHistory instead fetches the server list
 * and, on success, overwrites the local copy with it. Local reads, local writes and server results
 * all pass through normalizeQuery, case-insensitive de-duplication and the MAX_ITEMS cap, and the
 * storage key follows the profile id current at the moment of each call.
 */
package com.zalnovik.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A singleton, so the Gson instance, HTTP client and coroutine scope are shared by every caller.
 */
object SearchHistoryManager {

    private const val TAG = "SearchHistoryManager"
    private const val PREFS_NAME = "search_history_prefs"
    /**
     * Followed by the trimmed profile public id, or "guest" when there is none, so each profile
     * keeps its own list inside one prefs file.
     */
    private const val PROFILE_KEY_PREFIX = "search_history_profile_"

    /**
     * Applied on every load, save and server merge, and also sent as the limit of the list
     * request.
     */
    private const val MAX_ITEMS = 20

    private val LIST_URL =
        InternalUrls.u08
    private val ADD_URL =
        InternalUrls.u09
    private val REMOVE_URL =
        InternalUrls.u10
    private val CLEAR_URL =
        InternalUrls.u11

    private val gson = Gson()

    /**
     * SupervisorJob keeps one failed server call from cancelling the scope, so later launches
     * still run; nothing here cancels the scope, so launched calls outlive the caller.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Gson maps the snake_case JSON keys onto these fields by the SerializedName annotations.
     */
    private data class ServerSearchHistoryItem(
        val id: Long,
        @SerializedName("search_query") val searchQuery: String,
        @SerializedName("selected_token") val selectedToken: String? = null,
        @SerializedName("created_at") val createdAt: String? = null
    )

    /**
     * Every field has a default, so Kotlin generates a no-argument constructor that Gson uses;
     * fields absent from the body keep these defaults, and success stays false unless the server
     * sends true.
     */
    private data class SearchHistoryApiResponse(
        val success: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val count: Int? = null,
        val history: List<ServerSearchHistoryItem>? = null,
        @SerializedName("deleted_count") val deletedCount: Int? = null
    )

    /**
     * Reads the JSON stored under the current profile's key and cleans it again on the way out;
     * any parse failure yields an empty list instead of an exception. Example: stored ["Cats", "
     * cats ", "a"] returns only "Cats", because "a" is under two characters and "cats" matches
     * "Cats" ignoring case, and the first one wins.
     */
    fun getLocalHistory(context: Context): List<SearchHistoryItem> {
        val json = prefs(context).getString(currentProfileKey(), null) ?: return emptyList()

        return try {
            val type = object : TypeToken<List<SearchHistoryItem>>() {}.type
            // fromJson returns null when the stored text is the JSON literal null, hence the
            // fallback.
            val list: List<SearchHistoryItem> = gson.fromJson(json, type) ?: emptyList()

            list
                .mapNotNull { item ->
                    normalizeQuery(item.query)?.let { query ->
                        item.copy(query = query)
                    }
                }
                .distinctBy { it.query.lowercase(Locale.ROOT) }
                .take(MAX_ITEMS)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A query shorter than two characters after normalizing is ignored entirely, and a blank token
     * becomes null. The local list is saved before the server call starts, so a following
     * getLocalHistory already sees the change.
     */
    fun addSearch(context: Context, query: String, selectedToken: String? = null) {
        val cleanQuery = normalizeQuery(query) ?: return
        val cleanToken = selectedToken
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val appContext = context.applicationContext

        val current = getLocalHistory(appContext)
            .filterNot { it.query.equals(cleanQuery, ignoreCase = true) }
            .toMutableList()

        // Example: history [b, A, c] with query "a" becomes [a, b, c]; the new casing and token
        // replace the old entry.
        current.add(0, SearchHistoryItem(query = cleanQuery, selectedToken = cleanToken))
        saveLocalHistory(appContext, current.take(MAX_ITEMS))

        // The Boolean result is discarded, so a failed or signed-out call leaves the local change
        // in place and nothing retries it.
        managerScope.launch {
            addOnServer(query = cleanQuery, selectedToken = cleanToken)
        }
    }

    /**
     * Matching ignores case, so removing "cats" also drops "Cats"; the server receives the
     * normalized form.
     */
    fun removeSearch(context: Context, query: String) {
        val cleanQuery = normalizeQuery(query) ?: return
        val appContext = context.applicationContext

        val current = getLocalHistory(appContext)
        val updated = current.filterNot {
            it.query.equals(cleanQuery, ignoreCase = true)
        }

        saveLocalHistory(appContext, updated)

        managerScope.launch {
            removeOnServer(query = cleanQuery)
        }
    }

    /**
     * Only the current profile's key is emptied; other profiles' lists stay as they are.
     */
    fun clearHistory(context: Context) {
        val appContext = context.applicationContext
        saveLocalHistory(appContext, emptyList())

        managerScope.launch {
            clearOnServer()
        }
    }

    /**
     * Returns the local list unchanged when signed out, without a profile id, on a null or
     * unsuccessful response, on an exception or on timeout. A successful response replaces local
     * history outright, even when it is empty, with no merge of local-only entries.
     */
    suspend fun syncHistory(context: Context): List<SearchHistoryItem> {
        val appContext = context.applicationContext
        val localHistory = getLocalHistory(appContext)

        if (!AllaAuthManager.isSignedIn()) {
            return localHistory
        }

        val profilePublicId = AllaAuthManager
            .currentProfilePublicId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return localHistory

        return withContext(Dispatchers.IO) {
            // A timeout yields null, which the elvis at the end turns into the local list.
            withTimeoutOrNull(18_000L) {
                try {
                    val response = executeAuthorizedRequest(
                        url = LIST_URL,
                        extraPayload = mapOf("limit" to MAX_ITEMS)
                    ) ?: return@withTimeoutOrNull localHistory

                    if (!response.success) {
                        Log.e("SearchHistoryManager", "list.php: ${response.error} ${response.message ?: ""}")
                        return@withTimeoutOrNull localHistory
                    }

                    // Server rows are cleaned the same way as local ones; createdAt is filled only
                    // here, since addSearch builds items without it.
                    val serverHistory = response.history.orEmpty()
                        .mapNotNull { item ->
                            val cleanQuery = normalizeQuery(item.searchQuery) ?: return@mapNotNull null
                            val cleanToken = item.selectedToken
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }

                            SearchHistoryItem(
                                query = cleanQuery,
                                selectedToken = cleanToken,
                                createdAt = item.createdAt
                            )
                        }
                        .distinctBy { it.query.lowercase(Locale.ROOT) }
                        .take(MAX_ITEMS)

                    saveLocalHistory(appContext, serverHistory)

                    serverHistory
                } catch (_: Exception) {
                    localHistory
                }
            } ?: localHistory
        }
    }

    private suspend fun addOnServer(query: String, selectedToken: String?): Boolean {
        val extraPayload = linkedMapOf<String, Any?>(
            "search_query" to query
        )

        // selected_token is left out of the body, not sent as null, when there is no token.
        selectedToken?.let {
            extraPayload["selected_token"] = it
        }

        val response = executeAuthorizedRequest(url = ADD_URL, extraPayload = extraPayload)
            ?: return false

        return response.success
    }

    private suspend fun removeOnServer(query: String): Boolean {
        val extraPayload = mapOf(
            "search_query" to query
        )

        val response = executeAuthorizedRequest(url = REMOVE_URL, extraPayload = extraPayload)
            ?: return false

        return response.success
    }

    private suspend fun clearOnServer(): Boolean {
        val response = executeAuthorizedRequest(url = CLEAR_URL, extraPayload = emptyMap())
            ?: return false

        return response.success
    }

    /**
     * Returns null when signed out, without a profile id, or when getFreshIdToken(false) gives no
     * token. Otherwise it posts once, and only if the error names a token or user problem it asks
     * getFreshIdToken(true) and posts once more. If that refresh returns null, the first response
     * is returned as it is.
     */
    private suspend fun executeAuthorizedRequest(
        url: String,
        extraPayload: Map<String, Any?>
    ): SearchHistoryApiResponse? {
        if (!AllaAuthManager.isSignedIn()) return null

        val profilePublicId = AllaAuthManager
            .currentProfilePublicId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null

        val idToken = AllaAuthManager.getFreshIdToken(false) ?: return null
        val firstResponse = executeRequest(url, idToken, profilePublicId, extraPayload)

        // Retry once with a force-refreshed token when the server rejects the current one
        if (firstResponse?.error != "invalid_firebase_token" &&
            firstResponse?.error != "firebase_user_not_found"
        ) {
            return firstResponse
        }

        val refreshedToken = AllaAuthManager.getFreshIdToken(true) ?: return firstResponse
        return executeRequest(url, refreshedToken, profilePublicId, extraPayload)
    }

    /**
     * Builds a JSON body with id_token and profile_public_id first, then the extra fields, so an
     * extra key with either name would overwrite them. execute() blocks, so this runs off the main
     * thread through the IO dispatcher. Network errors, blank bodies and unparsable JSON all give
     * null.
     */
    private fun executeRequest(
        url: String,
        idToken: String,
        profilePublicId: String,
        extraPayload: Map<String, Any?>
    ): SearchHistoryApiResponse? {
        val payload = linkedMapOf<String, Any?>(
            "id_token" to idToken,
            "profile_public_id" to profilePublicId
        )

        payload.putAll(extraPayload)

        val body = gson.toJson(payload)
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", "application/json")
            .build()

        val httpResponse = try {
            httpClient.newCall(request).execute()
        } catch (e: Exception) {
            null
        } ?: return null

        return try {
            // use closes the response on every path, including the early return for a blank body.
            httpResponse.use { response ->
                val rawBody = response.body?.string().orEmpty()

                if (rawBody.isBlank()) {
                    Log.e(TAG, "Пустой ответ API: HTTP ${response.code}")
                    return null
                }

                // A body holding the literal null parses to null; the field access below then
                // throws and the catch turns it into null.
                val parsed = gson.fromJson(rawBody, SearchHistoryApiResponse::class.java)

                // On a non-2xx status the parsed body passes through if it already carries an
                // error. Otherwise success is forced false and error becomes "http_" plus the
                // code. Example: HTTP 500 with body {} gives error "http_500". A 2xx body passes
                // through whatever its success flag.
                if (!response.isSuccessful) {
                    if (parsed.error.isNullOrBlank()) {
                        return parsed.copy(
                            success = false,
                            error = "http_${response.code}",
                            message = parsed.message ?: "Ошибка HTTP ${response.code}"
                        )
                    }
                }

                parsed
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Normalizes again so callers may pass raw lists; the key is computed at write time, so it
     * reflects the profile current then.
     */
    private fun saveLocalHistory(context: Context, history: List<SearchHistoryItem>) {
        val safeHistory = history
            .mapNotNull { item ->
                normalizeQuery(item.query)?.let { query ->
                    item.copy(query = query)
                }
            }
            .distinctBy { it.query.lowercase(Locale.ROOT) }
            .take(MAX_ITEMS)

        prefs(context)
            .edit()
            .putString(currentProfileKey(), gson.toJson(safeHistory))
            .apply()
    }

    /**
     * Trims, collapses each whitespace run to one space, cuts to 255 characters and rejects
     * results shorter than two. Example: "  new   york " becomes "new york", while " a " gives
     * null.
     */
    private fun normalizeQuery(value: String): String? {
        val clean = value
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(255)

        return clean.takeIf { it.length >= 2 }
    }

    /**
     * Read on every call, so the lists switch as the profile changes; a signed-out state or a
     * blank id shares the guest key.
     */
    private fun currentProfileKey(): String {
        val profilePublicId = AllaAuthManager
            .currentProfilePublicId
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        val profileKey = profilePublicId ?: "guest"

        return PROFILE_KEY_PREFIX + profileKey
    }

    /**
     * MODE_PRIVATE limits the file to this app's own user id.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
    }
}
