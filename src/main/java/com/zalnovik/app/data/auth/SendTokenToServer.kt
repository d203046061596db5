package com.zalnovik.app.data.auth

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The HTTP call blocks with execute(), so the whole body runs on the IO dispatcher.
 */
suspend fun sendTokenToServer(idToken: String): AuthSession = withContext(Dispatchers.IO) {
    val context = AllaAuthManager.firebaseAuth.app.applicationContext

    // Вместе с id_token передаём данные текущего устройства.
    val device = AllaAuthManager.buildCurrentDevice(context)

    val body = AllaAuthManager.gson.toJson(
        mapOf(
            "id_token" to idToken,
            "device_id" to device.deviceUid,
            "device_type" to device.deviceType,
            "device_name" to device.deviceName,
            "manufacturer" to device.manufacturer,
            "model" to device.model,
            "os_version" to device.osVersion,
            "app_version" to device.appVersion
        )
    )

    val request = Request.Builder()
        .url(AllaAuthManager.LOGIN_URL)
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .header("Accept", "application/json")
        .build()

    AllaAuthManager.httpClient.newCall(request).execute().use { response ->
        val responseText = response.body?.string().orEmpty()
        // A body that is not valid JSON becomes null and is reported through the generic error
        // with the HTTP code.
        val result = try {
            AllaAuthManager.gson.fromJson(responseText, FirebaseLoginResponse::class.java)
        } catch (e: Exception) {
            null
        }

        // The server's message is preferred, then its error field, and only then the status code;
        // a 200 with success false still fails.
        if (!response.isSuccessful || result == null || !result.success) {
            throw IOException(result?.message ?: result?.error ?: "Сервер вернул ошибку ${response.code}")
        }

        val user = result.user ?: throw IOException("Сервер не вернул пользователя")
        // Missing profiles are treated as an empty list, but a missing user is an error.
        val session = AuthSession(user, result.profiles ?: emptyList())

        // The session is applied only after every check passes, so a failed login leaves the
        // stored state untouched.
        AllaAuthManager.applyServerSession(session)
        session
    }
}
