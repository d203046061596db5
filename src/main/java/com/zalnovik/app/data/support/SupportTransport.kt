package com.zalnovik.app.data.support

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

internal object SupportTransport {
    fun execute(client: OkHttpClient, request: Request, post: Boolean): JSONObject = try {
        client.newCall(request).execute().use { response ->
            val bytes = response.body?.string()
                ?: throw SupportFailure(response.code, post)
            try {
                SupportProtocol.decode(response.code, bytes)
            } catch (failure: SupportFailure) {
                // For a POST, the retry flag stays set only when the server accepted it or failed
                // with a 5xx; other client errors clear it.
                throw SupportFailure(
                    failure.status,
                    post && (response.isSuccessful || response.code >= 500),
                )
            }
        }
    } catch (failure: SupportFailure) {
        // Rethrown unchanged so the IOException branch below never rewraps a failure already
        // built.
        throw failure
    } catch (e: IOException) {
        // Status 0 marks a transport failure with no HTTP response.
        throw SupportFailure(0, post)
    }
}
