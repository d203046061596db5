package com.zalnovik.app.ui.screens

import com.zalnovik.app.InternalUrls
import java.net.HttpURLConnection
import java.net.URL

/**
 * Invia la condivisione del film al server. True solo su 2xx.
 * Best-effort: nessuna eccezione verso il chiamante (usa runCatching -> false).
 */
internal suspend fun sendShareRequest(
    token: String,
    title: String,
    year: String,
    poster: String,
    desc: String
): Boolean = runCatching {
    val body = "token=" + token.shareMovieEnc() +
            "&title=" + title.shareMovieEnc() +
            "&year=" + year.shareMovieEnc() +
            "&poster=" + poster.shareMovieEnc() +
            "&desc=" + desc.shareMovieEnc()
    val conn = (URL(InternalUrls.u37).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        // Each limit is 6 s, for connecting and for reading; a timeout throws and the result
        // becomes false.
        connectTimeout = 6000
        readTimeout = 6000
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    }
    // The body must be written before reading responseCode, which sends the request and waits for
    // the reply.
    try {
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        code in 200..299
    } finally {
        conn.disconnect()
    }
}.getOrDefault(false)

// Form encoding of one field value (UTF-8, spaces as '+').
private fun String.shareMovieEnc(): String = java.net.URLEncoder.encode(this, "UTF-8")
