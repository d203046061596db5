/*
 * After a 300,000 ms (five-minute) delay, reports the title to analytics and logs it.
 */
package com.zalnovik.app

import android.util.Log
import com.zalnovik.app.utils.Analytics
import kotlinx.coroutines.delay

/**
 * Отслеживаем просмотр дольше 5 минут.
 */
suspend fun watchFiveMinutes(title: String) {
    // If the coroutine is cancelled during this delay, both the report and the log are skipped.
    delay(300_000)
    Analytics.watch5min(title)
    Log.d("ZALNOVIK_ANALYTICS", "Просмотр 5 минут: $title")
}
