/*
 * Calls the premium account service. Each public method sends one request through request(), which
 * gets an ID token from AllaAuthManager and sends a GET, or a POST when a JSON body is given, with
 * a bearer header. It returns the parsed JSON object only when the HTTP status is successful and
 * the body carries success=true. Every other outcome is thrown as a PremiumAccessException whose
 * errorCode is a fixed upper-case code, so callers branch on that string rather than on transport
 * errors.
 */
package com.zalnovik.app.data.premium

import com.zalnovik.app.InternalUrls
import com.zalnovik.app.data.auth.AllaAuthManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Mobile Premium backend adapter.
 */
object MobilePremiumBackend : PremiumAccountBackend {

    /**
     * Endpoint file names are appended with no separator, so BASE has to end where a path segment
     * can start.
     */
    private val BASE = InternalUrls.u29

    /**
     * Redirects are not followed, so a redirecting reply arrives as a non-success response and
     * goes through request()'s error path; connecting may take up to 15 s and each read up to 25
     * s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The field must be a real JSON boolean: a missing field, or a string such as "true", fails
     * with SERVER_ERROR instead of returning false.
     */
    override suspend fun account(): Boolean {
        val body = request("account.php")
        val value = body["connected"]
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) {
            throw PremiumAccessException("SERVER_ERROR")
        }
        return value.asBoolean
    }

    override suspend fun accountDetails(): PremiumAccount {
        // Hits the same endpoint as account(), but with no-cache and no-store, so a cached reply
        // can never stand in for the details.
        val body = request("account.php", noCache = true)
        return parsePremiumAccount(body)
    }

    @Throws(PremiumAccessException::class)
    override suspend fun create(): String {
        // Passes refresh = true so the token is fetched fresh; a code that is absent,
        // non-primitive or blank is an error, while a numeric code comes back in its string form.
        val body = request("create.php", JsonObject().apply {
            addProperty("device_id", AllaAuthManager.currentDeviceUid())
        }, refresh = true)
        val code = body["code"]?.takeIf { it.isJsonPrimitive }?.asString
        if (code.isNullOrBlank()) throw PremiumAccessException("SERVER_ERROR")
        return code
    }

    override suspend fun connect(code: String, publicKey: String) {
        // The reply body is discarded: success means only that request() returned without
        // throwing.
        request("connect.php", JsonObject().apply {
            addProperty("code", code)
            addProperty("public_key", publicKey)
        })
    }

    internal suspend fun request(
        endpoint: String,
        json: JsonObject? = null,
        refresh: Boolean = false,
        noCache: Boolean = false
    ): JsonObject {
        // A null token fails with AUTH_REQUIRED before any network work starts.
        val token = AllaAuthManager.getFreshIdToken(refresh)
            ?: throw PremiumAccessException("AUTH_REQUIRED")
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE$endpoint")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $token")
                if (noCache) {
                    request.cacheControl(CacheControl.Builder().noCache().noStore().build())
                }
                // Without a body the builder stays a GET; a JSON body turns it into a POST.
                if (json != null) {
                    request.post(
                        json.toString().toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
                }
                client.newCall(request.build()).execute().use { response ->
                    val rawBody = response.body ?: throw PremiumAccessException(
                        "SERVER_ERROR"
                    )
                    // Read one char past the 16384 limit to detect oversized responses.
                    val chars = CharArray(16_385)
                    var length = 0
                    val reader = rawBody.charStream()
                    // A single read may return fewer chars than asked, so the loop keeps going
                    // until the buffer is full or the stream ends; e.g. a 20 000-char body stops
                    // at 16 385 and is rejected, while a body of exactly 16 384 chars ends on -1
                    // and is accepted.
                    while (length < chars.size) {
                        val read = reader.read(chars, length, chars.size - length)
                        if (read < 0) break
                        length += read
                    }
                    if (length > 16_384) {
                        throw PremiumAccessException("SERVER_ERROR")
                    }
                    val parsed = JsonParser.parseString(String(chars, 0, length)).asJsonObject
                    // Both checks are needed: an HTTP 200 with success=false, or an error status
                    // with success=true, still falls through to the error mapping.
                    if (response.isSuccessful && parsed["success"]?.asBoolean == true) return@withContext parsed

                    val error = parsed["error"]?.asString?.lowercase()
                    // Server error strings are matched case-insensitively; e.g. "No_Streams"
                    // becomes NO_STREAMS, while an unknown or missing string maps to AUTH_REQUIRED
                    // only on HTTP 401 and to SERVER_ERROR otherwise.
                    val mapped = when (error) {
                        "auth_required", "invalid_firebase_token",
                        "missing_authorization", "unauthorized" ->
                            "AUTH_REQUIRED"
                        "invalid_key", "invalid_public_key" ->
                            "INVALID_PUBLIC_KEY"
                        "subscription_expired", "no_streams", "provider_key_invalid",
                        "provider_unavailable", "session_expired", "network" ->
                            error.uppercase()
                        else -> if (response.code == 401) {
                            "AUTH_REQUIRED"
                        } else {
                            "SERVER_ERROR"
                        }
                    }
                    throw PremiumAccessException(mapped)
                }
            } catch (error: IOException) {
                // Timeouts and connection failures surface as IOException and become NETWORK.
                throw PremiumAccessException("NETWORK")
            } catch (error: CancellationException) {
                // Cancellation is rethrown untouched so the calling coroutine is cancelled instead
                // of reporting an error; this catch must stay ahead of the generic Exception
                // catch.
                throw error
            } catch (error: PremiumAccessException) {
                // Codes already mapped above pass through instead of being flattened to
                // SERVER_ERROR.
                throw error
            } catch (error: Exception) {
                // Anything else, such as a body that is not a JSON object, becomes SERVER_ERROR.
                throw PremiumAccessException("SERVER_ERROR")
            }
        }
    }
}
