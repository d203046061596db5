package com.zalnovik.app.data.auth

import com.zalnovik.app.data.auth.AllaAuthManager.DEVICES_URL
import com.zalnovik.app.data.auth.AllaAuthManager.DevicesResponse
import com.zalnovik.app.data.auth.AllaAuthManager.UserDevice
import com.zalnovik.app.data.auth.AllaAuthManager.gson
import com.zalnovik.app.data.auth.AllaAuthManager.httpClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class GetDevices(
    private val token: String,
    private val currentUid: String
) {
    /**
     * Throws IOException on any server-side failure; network errors from execute propagate
     * unchanged.
     */
    suspend fun run(): List<UserDevice> = withContext(Dispatchers.IO) {
        val payload = gson.toJson(mapOf("id_token" to token))
        val request = Request.Builder()
            .url(DEVICES_URL)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // An unreadable body becomes null so the check below reports it as a load failure with
            // the generic message.
            val parsed = try {
                gson.fromJson(raw, DevicesResponse::class.java)
            } catch (e: Exception) {
                null
            }
            // Both a non-2xx status and a body without success=true fail; the server's message,
            // then its error field, is preferred over the generic text.
            if (!response.isSuccessful || parsed?.success != true) {
                throw IOException(parsed?.message ?: parsed?.error ?: "Не удалось загрузить устройства")
            }
            // A missing devices list yields an empty result, not an error.
            parsed.devices.orEmpty().map { server ->
                UserDevice(
                    id = server.id,
                    deviceUid = server.device_uid,
                    deviceType = server.device_type,
                    deviceName = server.device_name,
                    manufacturer = server.manufacturer,
                    model = server.model,
                    platform = server.platform,
                    osVersion = server.os_version,
                    appVersion = server.app_version,
                    lastSeenAt = server.last_seen_at,
                    createdAt = server.created_at,
                    isCurrentDevice = server.device_uid == currentUid
                )
            }
        }
    }
}
