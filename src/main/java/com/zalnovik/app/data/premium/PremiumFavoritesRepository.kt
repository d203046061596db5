/*
 * Keeps a cache of favorite aliases for the signed-in user's selected profile, and lists, adds and
 * removes them through a remote JSON API. loadFavorites replaces the cached set. addFavorite and
 * removeFavorite go through changeFavorite, which holds a mutex, runs performMutation and then
 * updates the cache. The session key (user id plus profile) is checked before and after each
 * network call, and a mismatch fails with SESSION_CHANGED. favoriteState reads the cache and
 * returns null when the set is not loaded or the alias was left uncertain by a failed mutation.
 */
package com.zalnovik.app.data.premium

import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object PremiumFavoritesRepository {
    /**
     * With redirects and connection retries off, OkHttp never resends or forwards a mutation on
     * its own; callTimeout caps the whole call at 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Held only by changeFavorite, so at most one add or remove is in flight at a time.
     */
    private val mutation = Mutex()
    /**
     * The session that cachedAliases belongs to; cachedAliases stays null until a list is loaded
     * for that session.
     */
    private var cachedSession: String? = null
    private var cachedAliases: Set<String>? = null
    /**
     * Aliases whose last mutation failed, so their cached membership can no longer be trusted.
     */
    private val uncertain = mutableSetOf<String>()

    // Identifies the signed-in user together with the selected profile.
    internal fun sessionKey(): String? {
        // A missing user or a blank profile gives null, which later calls report as AUTH_REQUIRED
        // or SESSION_CHANGED.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        val profile = AllaAuthManager.currentProfilePublicId?.takeIf { it.isNotBlank() }
            ?: return null
        // For example, uid "u1" and profile "p9" give "u1:p9".
        return uid + ":" + profile
    }

    @Synchronized internal fun favoriteState(alias: String): Boolean? {
        // A changed or null session drops the cached set and the uncertain marks, so one account's
        // favorites are never reported for another.
        val current = sessionKey(); if (cachedSession != current) { cachedSession = current; cachedAliases = null; uncertain.clear() }
        val aliases = cachedAliases ?: return null
        // Null means unknown, so callers must not treat it as false.
        return if (alias in uncertain) null else alias in aliases
    }

    /**
     * The default captures the session when the call is made, so a switch while waiting for the
     * mutex ends in SESSION_CHANGED.
     */
    suspend fun addFavorite(
        alias: String,
        expectedSession: String? = sessionKey(),
    ): Result<Boolean> = changeFavorite(alias, true, expectedSession)

    suspend fun removeFavorite(
        alias: String,
        expectedSession: String? = sessionKey(),
    ): Result<Boolean> = changeFavorite(alias, false, expectedSession)

    private suspend fun changeFavorite(
        alias: String,
        desired: Boolean,
        expectedSession: String?,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Any failure, including a session change, marks the alias uncertain for the captured
        // session.
        runCatching {
            // Mutations are serialized with the mutation mutex so cache updates follow
            // the order of the server transitions.
            mutation.withLock {
                // The providers are passed as functions so that each session check reads the live
                // value.
                val value = performMutation(
                    alias,
                    desired,
                    ::sessionKey,
                    AllaAuthManager::currentProfilePublicId,
                    AllaAuthManager::getValidIdToken,
                    expectedSession,
                ) { request ->
                    execute(request)
                }
                val current = cachedAliases
                // The cache is patched only if a list was already loaded; otherwise it stays null
                // until loadFavorites runs.
                if (current != null) saveList(expectedSession, if (value) current + alias else current - alias)
                value
            }
        }.onFailure { markUncertain(expectedSession, alias) }
    }

    // A UI result is accepted only when the request session is still active for the visible alias.
    internal fun acceptsUiResult(requestSession: String?, currentSession: String?, requestAlias: String, currentAlias: String?): Boolean =
        requestSession != null && requestSession == currentSession && requestAlias == currentAlias

    /**
     * Checks run in this order: session present, session unchanged, alias non-blank, profile set,
     * token non-blank. The session is checked again after the token fetch, because that fetch
     * suspends.
     */
    internal suspend fun performMutation(
        alias: String,
        desired: Boolean,
        session: () -> String?,
        profile: () -> String?,
        token: suspend () -> String?,
        expectedSession: String? = session(),
        transport: suspend (Request) -> Response,
    ): Boolean {
        if (expectedSession == null) throw PremiumFavoritesException("AUTH_REQUIRED")
        if (session() != expectedSession) throw PremiumFavoritesException("SESSION_CHANGED")
        if (alias.isBlank()) throw PremiumFavoritesException("INVALID_ALIAS")
        val selectedProfile = profile()?.takeIf { it.isNotBlank() }
            ?: throw PremiumFavoritesException("PROFILE_REQUIRED")
        val bearer = token()?.takeIf { it.isNotBlank() }
            ?: throw PremiumFavoritesException("TOKEN_UNAVAILABLE")
        // Confirm that the user, profile, and token belong to the exact same captured
        // session immediately before sending the mutation.
        if (session() != expectedSession) throw PremiumFavoritesException("SESSION_CHANGED")
        val payload = JsonObject().apply {
            addProperty("profile_public_id", selectedProfile)
            addProperty("alias", alias)
        }
        val request = Request.Builder()
            .url(InternalUrls.u24 + if (desired) "add.php" else "remove.php")
            .header("Authorization", "Bearer $bearer")
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response, including when parsing throws.
        val result = transport(request).use { response ->
            parseMutation(response.code, response.body?.string().orEmpty(), desired)
        }
        // A cancelled caller gets a cancellation, not a result.
        coroutineContext.ensureActive()
        // The server may already have applied the change here, but the result is still dropped if
        // the user or profile switched during the call.
        if (session() != expectedSession) throw PremiumFavoritesException("SESSION_CHANGED")
        return result
    }

    // Bridges an asynchronous OkHttp call to a cancellable coroutine.
    private suspend fun execute(request: Request): Response = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine also aborts the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call propagates as cancellation. Other failures become
                // REQUEST_TIMEOUT when the exception is an InterruptedIOException, and
                // NETWORK_ERROR otherwise.
                if (call.isCanceled() || continuation.isCancelled) continuation.cancel(e)
                else if (e is InterruptedIOException) continuation.resumeWithException(PremiumFavoritesException("REQUEST_TIMEOUT"))
                else continuation.resumeWithException(PremiumFavoritesException("NETWORK_ERROR"))
            }
            override fun onResponse(call: Call, response: Response) {
                // A response arriving after cancellation is closed so its connection is released.
                if (call.isCanceled() || continuation.isCancelled) response.close(); else continuation.resume(response)
            }
        })
    }

    /**
     * Resolves the session, profile and token, and rechecks the session before sending the GET.
     */
    suspend fun loadFavorites(): Result<PremiumFavoritesResult> = withContext(Dispatchers.IO) { runCatching {
        val expectedSession = sessionKey() ?: throw PremiumFavoritesException("AUTH_REQUIRED")
        val selectedProfile = AllaAuthManager.currentProfilePublicId?.takeIf { it.isNotBlank() } ?: throw PremiumFavoritesException("PROFILE_REQUIRED")
        val bearer = AllaAuthManager.getValidIdToken()?.takeIf { it.isNotBlank() } ?: throw PremiumFavoritesException("TOKEN_UNAVAILABLE")
        requireSession(expectedSession)
        val request = Request.Builder()
            .url(InternalUrls.u24 + "list.php?profile_public_id=" + PremiumApi.queryEncode(selectedProfile))
            .header("Authorization", "Bearer $bearer")
            .header("Accept", "application/json")
            .get()
            .build()
        execute(request).use { response ->
            val status = response.code
            // Non-2xx statuses fail before the body is read, using the codes from httpError.
            if (status !in 200..299) throw PremiumFavoritesException(httpError(status), status)
            val raw = response.body?.string().orEmpty()
            // A body that is not a JSON object fails as INVALID_RESPONSE.
            val root = try { JSONObject(raw) } catch (e: Exception) { parseFavoritesInvalid(status) }
            // The new set is stored only if the session still matches; the parsed result is
            // returned either way.
            val result = parseFavorites(root, status); saveList(expectedSession, result.favorites.mapTo(mutableSetOf()) { it.alias })
            result
        }
    } }

    /**
     * {"success":true,"is_favorite":true} with desired true returns true. If is_favorite is false,
     * missing or not a boolean, the outcome is INVALID_RESPONSE with an uncertain outcome.
     */
    internal fun parseMutation(status: Int, body: String, desired: Boolean): Boolean {
        if (status !in 200..299) throw PremiumFavoritesException(httpError(status), status)
        return try {
            val root = JsonParser.parseString(body).asJsonObject
            val successField = root.get("success")
            val favoriteField = root.get("is_favorite")
            if (successField?.isJsonPrimitive != true || !successField.asJsonPrimitive.isBoolean)
                throw PremiumFavoritesException("INVALID_RESPONSE", status)
            // An explicit false from the server is reported as a rejection with uncertainOutcome
            // set to false.
            if (!successField.asBoolean) throw PremiumFavoritesException("SERVER_REJECTED", status, uncertainOutcome = false)
            if (favoriteField?.isJsonPrimitive != true || !favoriteField.asJsonPrimitive.isBoolean ||
                favoriteField.asBoolean != desired) throw PremiumFavoritesException("INVALID_RESPONSE", status, uncertainOutcome = true)
            favoriteField.asBoolean
        } catch (e: PremiumFavoritesException) {
            // Rethrown as-is so the generic handler below does not replace its code.
            throw e
        } catch (e: Exception) {
            // Covers bodies that are not JSON objects, such as empty text or an array.
            throw PremiumFavoritesException("INVALID_RESPONSE", status)
        }
    }

    private fun requireSession(expected: String?) {
        if (expected == null || sessionKey() != expected) throw PremiumFavoritesException("SESSION_CHANGED")
    }

    /**
     * A write for a stale or null session is ignored. A successful write also clears every
     * uncertain mark.
     */
    @Synchronized private fun saveList(expected: String?, aliases: Set<String>) {
        if (expected == null || expected != sessionKey()) return
        cachedSession = expected
        cachedAliases = aliases
        uncertain.clear()
    }

    @Synchronized private fun markUncertain(expected: String?, alias: String) {
        // Marks are recorded only against the session the cache belongs to.
        if (expected != null && expected == cachedSession) uncertain += alias
    }

    /**
     * Unlisted statuses, such as 429 or 503, map to HTTP_ERROR.
     */
    internal fun httpError(status: Int): String = when (status) {
        401 -> "AUTH_REJECTED"
        403 -> "ACCESS_DENIED"
        404 -> "NOT_FOUND"
        422 -> "INVALID_REQUEST"
        500 -> "SERVER_ERROR"
        else -> "HTTP_ERROR"
    }

    /**
     * The count field must equal the number of parsed items; for example, a count of 3 with 2
     * items is rejected.
     */
    internal fun parseFavorites(root: JSONObject, status: Int): PremiumFavoritesResult {
        val array = root.optJSONArray("favorites") ?: parseFavoritesInvalid(status)
        val count = parseFavoritesInteger(status, root.opt("count")); if (count < 0) parseFavoritesInvalid(status)
        val favorites = mutableListOf<PremiumFavorite>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: parseFavoritesInvalid(status)
            // Each item needs a non-blank alias string and a created_at string.
            val alias = (item.opt("alias") as? String)?.takeIf { it.isNotBlank() } ?: parseFavoritesInvalid(status)
            val created = item.opt("created_at") as? String ?: parseFavoritesInvalid(status)
            favorites += PremiumFavorite(alias, parseFavoritesInteger(status, item.opt("sort_order")), created)
        }
        if (count != favorites.size.toLong()) parseFavoritesInvalid(status)
        return PremiumFavoritesResult(favorites, count, status, true)
    }

    private fun parseFavoritesInteger(status: Int, value: Any?): Long {
        // Accepts a JSON number or a numeric string; anything else is invalid.
        val text = (value as? Number)?.toString() ?: (value as? String) ?: parseFavoritesInvalid(status)
        // "5" and 5.0 both give 5. "5.5" and values outside the Long range make longValueExact
        // throw, which ends as invalid.
        return text.toBigDecimalOrNull()?.let { runCatching { it.longValueExact() }.getOrNull() }
            ?: parseFavoritesInvalid(status)
    }

    /**
     * Returns Nothing, so it can sit on the right side of an elvis or as a statement.
     */
    private fun parseFavoritesInvalid(status: Int): Nothing =
        throw PremiumFavoritesException("INVALID_RESPONSE", status, uncertainOutcome = true)
}
