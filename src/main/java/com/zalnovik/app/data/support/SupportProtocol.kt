/*
 * Builds the support HTTP client and checks replies: decode unwraps the JSON envelope, cursor and
 * unreadCount validate numbers, and each rejection is thrown as SupportFailure or
 * IllegalArgumentException.
 */
package com.zalnovik.app.data.support

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import okhttp3.OkHttpClient

internal object SupportProtocol {
    /**
     * With redirects and retries off, a request goes only to the URL given and is not resent after
     * a connection failure; callTimeout limits the whole call to 30 s.
     */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    fun decode(status: Int, raw: String): JSONObject {
        if (status !in 200..299) throw SupportFailure(status)
        return try {
            val envelope = JSONObject(raw)
            // A 2xx reply with success false, or with missing or wrong-typed fields, becomes
            // SupportFailure carrying that 2xx status.
            if (!envelope.getBoolean("success")) throw SupportFailure(status)
            envelope.getJSONObject("data")
        } catch (failure: SupportFailure) {
            throw failure
        } catch (_: Exception) {
            throw SupportFailure(status)
        }
    }

    fun cursor(value: String): String {
        // Accepts "0" or up to 18 digits without a leading zero, so the value always fits in a
        // Long; "007" is rejected.
        require(value.matches(Regex("[1-9][0-9]{0,17}|0")))
        return value
    }

    fun unreadCount(ticket: JSONObject): Long {
        // unread may be a JSON number or a string; only plain digits pass, so "-1" or "1.0"
        // throws.
        val value = ticket.get("unread").toString()
        require(value.matches(Regex("[0-9]+")))
        return value.toLong()
    }
}
