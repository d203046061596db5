package com.zalnovik.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.zalnovik.app.data.premium.MobilePremiumEpgStore
import com.zalnovik.app.homepreview.HomePreviewSync
import com.zalnovik.app.workers.DomainUpdateWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MyApplication : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: MyApplication
            private set
    }

    // WorkManager starts on first use with this configuration where no start-up provider has started it.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    internal val mobilePremiumEpgStore: MobilePremiumEpgStore by lazy {
        MobilePremiumEpgStore(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            disk = File(filesDir, "mobile_premium_last_epg.properties"),
            log = { message -> Log.d("MobilePremiumEpg", message) }
        )
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        HomePreviewSync.initialize(this)

        // Инициализация DomainManager
        DomainManager.init(this)

        // Запускаем фоновое обновление доменов по расписанию
        setupPeriodicDomainUpdate()

        Log.d("MyApplication", "Приложение запущено")
    }

    /**
     * Настраивает периодическое обновление доменов раз в 24 часа.
     */
    private fun setupPeriodicDomainUpdate() {
        // Создаём периодическую работу, которая будет выполняться раз в 24 часа
        val updateWorkRequest = PeriodicWorkRequest.Builder(
            DomainUpdateWorker::class.java,
            24, TimeUnit.HOURS,  // Как часто повторять
            1, TimeUnit.HOURS    // Гибкий интервал в конце периода
        )
            .setInitialDelay(1, TimeUnit.HOURS) // Первый запуск через час после запуска приложения
            .build()

        // Запускаем работу через WorkManager
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "domain_update_work",
            ExistingPeriodicWorkPolicy.KEEP,  // Не перезаписывать существующую работу
            updateWorkRequest
        )

        Log.d("MyApplication", "Периодическое обновление доменов настроено (каждые 24 часа)")
    }
}
