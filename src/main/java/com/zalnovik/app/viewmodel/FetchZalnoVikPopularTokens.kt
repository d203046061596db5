/*
 * Fetches JSON over HTTP GET from InternalUrls.u22 and returns its distinct, trimmed content_token
 * strings, at most 100. It throws IllegalStateException on a non-2xx status, a blank body or a
 * success flag that is not true.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.InternalUrls
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchZalnoVikPopularTokens(): List<String> {
    var conn: HttpURLConnection? = null
    return try {
        conn = URL(InternalUrls.u22).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 12000
        conn.setRequestProperty("Accept", "application/json")
        conn.connect()
        val code = conn.responseCode
        if (code !in 200..299) {
            throw IllegalStateException("Popular API HTTP $code")
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        if (body.isBlank()) {
            throw IllegalStateException("Popular API empty response")
        }
        val root = JSONObject(body)
        if (!root.optBoolean("success", false)) {
            throw IllegalStateException("Popular API success=false")
        }
        // A missing or non-array items field gives an empty list, not an error.
        val items = root.optJSONArray("items") ?: return emptyList()
        val tokens = ArrayList<String>(items.length())
        val seen = HashSet<String>()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val token = o.optString("content_token", "").trim()
            // seen.add returns false for a repeat, so only the first occurrence of each token is
            // kept, in array order.
            if (token.isBlank() || !seen.add(token)) continue
            tokens.add(token)
        }
        tokens.take(100)
    } finally {
        // Runs on success and on error; conn is still null if the URL or connection setup threw.
        conn?.disconnect()
    }
}
