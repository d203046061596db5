package com.zalnovik.app.data.support

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SupportRepository {
    /**
     * One client is reused for every request this repository makes.
     */
    private val client = SupportProtocol.client()

    suspend fun unreadCount(): Long {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: throw SupportFailure(401)
        var total = 0L
        var before: String? = null
        var seen: String? = null
        do {
            val response = request("tickets", if (before == null) emptyMap() else mapOf("before_id" to before))
            val items = response.getJSONArray("tickets")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // addExact throws on overflow instead of wrapping to a negative total.
                total = Math.addExact(total, SupportProtocol.unreadCount(item))
            }
            // A full page of 50 means older tickets may follow; the cursor must keep moving
            before = if (items.length() < 50)
                null
            else SupportProtocol.cursor(
                items.getJSONObject(items.length() - 1).getString("id")
            ).also { require(it != "0" && it != seen) }
            seen = before
        } while (before != null)
        // The sum is discarded if the signed-in user changed while pages were fetched, so one
        // account's count never reaches another.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) throw SupportFailure(401)
        return total
    }

    private suspend fun token(): Pair<String, String> {
        val user = FirebaseAuth.getInstance().currentUser ?: throw SupportFailure(401)
        val token = suspendCancellableCoroutine<String> { continuation ->
            user.getIdToken(false).addOnCompleteListener { task ->
                if (continuation.isActive) {
                    val value = if (task.isSuccessful) task.result?.token else null
                    if (value == null) {
                        continuation.resumeWithException(SupportFailure(401))
                    } else {
                        continuation.resume(value)
                    }
                }
            }
        }
        // The token belongs to the user read before the await; a sign-out or switch during it
        // fails the call with 401.
        if (FirebaseAuth.getInstance().currentUser?.uid != user.uid) throw SupportFailure(401)
        return user.uid to token
    }

    suspend fun request(
        action: String,
        fields: Map<String, String> = emptyMap(),
        post: Boolean = false,
    ): JSONObject {
        require(action in setOf("tickets", "create", "messages", "send", "read"))
        // Write actions must be POSTs and read actions GETs, so a mismatched call fails before any
        // network work.
        require(post == (action in setOf("create", "send", "read")))
        val (uid, token) = token()
        return withContext(Dispatchers.IO) {
            val url = SupportPublicConfig.requestOrigin().newBuilder().addPathSegments("api/support").apply {
                addPathSegment("$action.php")
                // GET fields travel as query parameters; POST fields go only in the JSON body.
                if (!post) fields.forEach { (name, value) ->
                    addQueryParameter(name, value)
                }
            }.build()
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token")
                .header("Accept", "application/json").apply {
                    if (post) {
                        val body = JSONObject(fields).toString()
                        post(body.toRequestBody("application/json".toMediaType()))
                    }
                }.build()
            val result = SupportTransport.execute(client, request, post)
            try {
                when (action) {
                    "create" -> {
                        require(SupportProtocol.cursor(result.getString("ticket_id")) != "0")
                        require(SupportProtocol.cursor(result.getString("message_id")) != "0")
                    }

                    "send" -> require(SupportProtocol.cursor(result.getString("message_id")) != "0")
                    "read" -> require(result.getBoolean("read"))
                }
            } catch (e: Exception) {
                // A well-formed reply missing the expected ids or flag is reported as status 200,
                // keeping the post flag.
                throw SupportFailure(200, post)
            }
            if (FirebaseAuth.getInstance().currentUser?.uid != uid) throw SupportFailure(401)
            result
        }
    }
}
