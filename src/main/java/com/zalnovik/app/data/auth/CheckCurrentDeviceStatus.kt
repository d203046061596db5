package com.zalnovik.app.data.auth

import com.zalnovik.app.data.auth.AllaAuthManager.DEVICE_STATUS_URL
import com.zalnovik.app.data.auth.AllaAuthManager.DeviceStatusResponse
import com.zalnovik.app.data.auth.AllaAuthManager.gson
import com.zalnovik.app.data.auth.AllaAuthManager.httpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class CheckCurrentDeviceStatus(
    private val token: String,
    private val deviceUid: String
) {
    /**
     * The blocking OkHttp call runs on the IO dispatcher.
     */
    suspend fun run(): Boolean = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "id_token" to token,
                "device_id" to deviceUid
            )
        )

        val request = Request.Builder()
            .url(DEVICE_STATUS_URL)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Malformed JSON is treated as no answer rather than an error, so the check fails
            // closed.
            val parsed = try {
                gson.fromJson(raw, DeviceStatusResponse::class.java)
            } catch (e: Exception) {
                null
            }
            // Access is granted only when HTTP status, success and allowed all agree; an empty or
            // unparsable body gives false instead of throwing.
            response.isSuccessful && parsed?.success == true && parsed.allowed == true
        }
    }
}
