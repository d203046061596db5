package com.zalnovik.app.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalnovik.app.AppConfig
import com.zalnovik.app.data.model.NotificationData
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Server notifications (`api/notifications.php` on the current domain, `{"success", "data": [...]}`)
 * compared with the time the user last read them.
 */
object NotificationsManager {
    private const val PREFS = "notifications_prefs"
    const val KEY_LAST_READ_TIME = "last_read_time"

    /** The notifications whose timestamp is newer than the last read time. */
    suspend fun checkNewNotifications(context: Context): List<NotificationData> {
        val lastRead = getLastReadTime(context)
        return fetchNotifications().filter { it.timestamp > lastRead }
    }

    fun getLastReadTime(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_READ_TIME, 0L)

    /** Marks everything up to [timestamp] as read (the last read time never moves back). */
    fun markAsRead(context: Context, timestamp: Long) {
        if (timestamp > getLastReadTime(context)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_READ_TIME, timestamp).apply()
        }
    }

    /** All notifications the server posts. */
    suspend fun fetchNotifications(): List<NotificationData> = withContext(Dispatchers.IO) {
        val conn = URL("${AppConfig.currentDomain}/api/notifications.php").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val data = JsonParser.parseString(body).asJsonObject.getAsJsonArray("data") ?: return@withContext emptyList()
            data.map { Gson().fromJson(it, NotificationData::class.java) }
        } finally {
            conn.disconnect()
        }
    }
}
