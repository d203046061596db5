package com.zalnovik.app

import android.util.Log
import android.widget.Toast
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.homepreview.HomePreviewSync
import com.zalnovik.app.utils.NotificationsManager
import com.zalnovik.app.utils.StatsManager
import java.util.concurrent.CancellationException

suspend fun MainActivity.runConnectedTasks() {
    // The saved sign-in is checked against the server first: a device it no longer allows is signed out.
    if (AllaAuthManager.isSignedIn()) {
        try {
            AllaAuthManager.restoreExistingSession()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("MainActivity", "Ошибка восстановления сессии", e)
            if (!AllaAuthManager.isSignedIn()) Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    // Сначала данные для главной страницы и каталог, затем проверка обновлений и уведомлений.
    HomePreviewSync.request()
    HomePreviewSync.refreshCatalog()
    StatsManager.init(this)

    // Update-check failures are logged and swallowed so the notification check still runs;
    // cancellation is rethrown so the coroutine stops.
    try {
        checkForUpdates()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("MainActivity", "Ошибка проверки обновлений", e)
    }

    try {
        NotificationsManager.checkNewNotifications(this)
    } catch (e: Exception) {
        // Same rule here: cancellation propagates, any other failure is only logged.
        if (e is CancellationException) throw e
        Log.e("MainActivity", "Ошибка проверки уведомлений", e)
    }
}
