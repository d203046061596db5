package com.zalnovik.app.data.auth

import com.zalnovik.app.data.auth.AllaAuthManager.LOGOUT_ALL_DEVICES_URL
import com.zalnovik.app.data.auth.AllaAuthManager.SimpleServerResponse
import com.zalnovik.app.data.auth.AllaAuthManager.gson
import com.zalnovik.app.data.auth.AllaAuthManager.httpClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class LogoutAllDevices(
    private val token: String,
    private val deviceUid: String
) {
    /**
     * The network call blocks, so it runs on the IO dispatcher; the device id tells the server
     * which device is making the request.
     */
    suspend fun run() = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "id_token" to token,
                "device_id" to deviceUid
            )
        )
        val request = Request.Builder()
            .url(LOGOUT_ALL_DEVICES_URL)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A malformed body is mapped to null so it is reported through the same IOException
            // path.
            val parsed = try {
                gson.fromJson(raw, SimpleServerResponse::class.java)
            } catch (e: Exception) {
                null
            }
            // Success requires both a 2xx status and success=true in the body; anything else
            // throws, with the server's message or error text when present.
            if (!response.isSuccessful || parsed?.success != true) {
                throw IOException(parsed?.message ?: parsed?.error ?: "Не удалось выйти со всех устройств")
            }
        }
    }
}
