/*
 * Checks DomainUpdateWorker two ways. Through WorkManager, it checks that unique work named
 * domain_update_work is already enqueued with a 24-hour repeat interval. Run directly, one
 * doWork() call must return retry. After that run, the domain list, its saved copy in app_config
 * and the current domain must all still be the backend's origin.
 */
package com.zalnovik.app.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalnovik.app.DomainManager
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

// The daily domain refresh, which the app schedules at start: its remote sources are hidden, so the run keeps the saved list and asks for a retry.
@RunWith(RobolectricTestRunner::class)
class DomainUpdateWorkerTest {
    private lateinit var server: CatalogServer

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    @Test fun theAppSchedulesItDaily() {
        // Nothing in this test enqueues the work, so it must already be scheduled once the
        // application exists. single() also requires exactly one work item under that name.
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("domain_update_work").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo?.repeatIntervalMillis)
    }

    @Test fun runKeepsTheSavedListAndRetries() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The builder creates the worker outside WorkManager, so doWork() runs at once and its
        // Result can be compared by value with Result.retry().
        val result = TestListenableWorkerBuilder<DomainUpdateWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.retry(), result)
        assertEquals(listOf(server.origin), DomainManager.getAllDomains())
        // With one domain, the saved domains_list is just the origin string itself.
        assertEquals(server.origin, app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("domains_list", null))
        assertEquals(server.origin, DomainManager.getCurrentDomain())
    }
}
