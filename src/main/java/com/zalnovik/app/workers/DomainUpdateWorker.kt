/*
 * Runs a background refresh of the domain list through DomainManager on the IO dispatcher. It
 * checks the current domain and tries a fallback only after the refresh reports success. The
 * outcome maps to a WorkManager result: success once the refresh succeeds, retry when it reports
 * false, and failure on any exception.
 */
package com.zalnovik.app.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalnovik.app.DomainManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DomainUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "DomainUpdateWorker"
        const val WORK_NAME = "domain_update_work"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "🚀 Начинаем обновление списка доменов...")

            // 1. Обновляем список доменов с GitHub
            val updated = DomainManager.updateDomainsFromGitHub()

            if (updated) {
                Log.d(TAG, "✅ Список доменов успешно обновлен")
                Log.d(TAG, "📋 Текущие домены: ${DomainManager.getAllDomains()}")

                // 2. Проверяем текущий домен
                val currentDomain = DomainManager.getCurrentDomain()
                val isAvailable = DomainManager.isDomainAvailable(currentDomain)

                // A fallback search runs only when the current domain fails the availability
                // check. A working domain needs no further action here.
                if (!isAvailable) {
                    Log.w(TAG, "⚠️ Текущий домен недоступен, ищем новый...")

                    // 3. Пробуем подключиться к новому домену
                    val workingDomain = DomainManager.tryConnectWithFallback()
                    if (workingDomain != null) {
                        Log.d(TAG, "✅ Найден новый рабочий домен: $workingDomain")
                    } else {
                        Log.e(TAG, "❌ Все домены недоступны!")
                    }
                }

                // This returns success even when tryConnectWithFallback finds no working domain.
                // Only the result of the list refresh decides between success and retry.
                Result.success()
            } else {
                Log.e(TAG, "❌ Не удалось обновить список доменов")
                // Retry asks WorkManager to run this work again later under its backoff policy.
                Result.retry()
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка при обновлении: ${e.message}")
            e.printStackTrace()
            // An exception ends with failure rather than retry, so WorkManager does not reschedule
            // this run.
            Result.failure()
        }
    }
}
