/*
 * Reports installs, views, searches and favorite changes as GET requests to a stats endpoint,
 * starting a new background thread for each request. init stores the ANDROID_ID in shared state
 * and registers the install, so it must run before the track calls, which put that ID into every
 * query. isEnabled gates every report, and failures never reach the caller.
 */
package com.zalnovik.app.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.zalnovik.app.AppConfig
import com.zalnovik.app.InternalUrls
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object StatsManager {
    private const val TAG = "StatsManager"
    private var deviceId: String? = null
    /**
     * Defaults to true, so reports are sent unless setEnabled(false) is called first.
     */
    private var isEnabled = true

    fun init(context: Context) {
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        Log.d(TAG, "Device ID: $deviceId")
        registerInstall(context)
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    private fun registerInstall(context: Context) {
        if (!isEnabled) return
        // A screen 720dp or wider, for example 960dp, is reported as "tv", and anything narrower
        // as "phone".
        val isTv = context.resources.configuration.screenWidthDp >= 720
        val deviceType = if (isTv) "tv" else "phone"
        val androidVersion = android.os.Build.VERSION.SDK_INT.toString()

        // If the package lookup throws or has no versionName, "unknown" is sent instead.
        var appVersion = "unknown"
        try {
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: appVersion
        } catch (e: Exception) {}

        sendRequest("action=register&device_id=$deviceId&device_type=$deviceType&android_version=$androidVersion&app_version=$appVersion")
    }

    fun trackView(movieId: Int, movieToken: String, movieName: String, categorySlug: String) {
        if (!isEnabled) return
        // Movie name and category are URL-encoded, while the ids and token are inserted as they
        // are.
        sendRequest("action=view&device_id=$deviceId&movie_id=$movieId&movie_token=$movieToken&movie_name=${URLEncoder.encode(movieName, "UTF-8")}&category_slug=${URLEncoder.encode(categorySlug, "UTF-8")}")
    }

    fun trackSearch(query: String, resultsCount: Int) {
        if (!isEnabled) return
        sendRequest("action=search&device_id=$deviceId&query=${URLEncoder.encode(query, "UTF-8")}&results_count=$resultsCount")
    }

    fun trackFavorite(movieId: Int, movieToken: String, action: String) {
        if (!isEnabled) return
        sendRequest("action=favorite&device_id=$deviceId&movie_id=$movieId&movie_token=$movieToken&type=$action")
    }

    private fun sendRequest(params: String) {
        Thread {
            try {
                // currentDomain is used when it is non-empty, and InternalUrls.u02 otherwise.
                val baseUrl = if (AppConfig.currentDomain.isNotEmpty()) AppConfig.currentDomain else InternalUrls.u02
                val url = URL("$baseUrl/api/stats.php?$params")
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000

                    // Reading responseCode performs the request, and any status other than 200 is
                    // only logged.
                    val code = connection.responseCode
                    if (code != 200) {
                        Log.e(TAG, "Ошибка отправки статистики: $code")
                    }
                } finally {
                    // disconnect runs even when reading the code throws, and the outer catch then
                    // drops the error.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Ошибки отправки статистики игнорируются
            }
        }.start()
    }
}
