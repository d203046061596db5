/*
 * Calls checkNewNotifications twice against the backend: first with nothing stored as last read,
 * then after storing the oldest returned timestamp under KEY_LAST_READ_TIME in
 * notifications_prefs. The second call must return one item fewer, and that item must be the
 * newest one.
 */
package com.zalnovik.app.utils

import android.content.Context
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

// The start-up notification check: only what the server posted after the last read time counts.
@RunWith(RobolectricTestRunner::class)
class NotificationsManagerTest {
    private lateinit var server: CatalogServer

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    @Test fun onlyNotificationsNewerThanLastReadAreNew() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val first = NotificationsManager.checkNewNotifications(context)
        context.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE).edit()
            .putLong(NotificationsManager.KEY_LAST_READ_TIME, first.minOf { it.timestamp }).commit()
        val later = NotificationsManager.checkNewNotifications(context)
        assertEquals(first.size - 1, later.size)
        assertEquals(first.maxBy { it.timestamp }.id, later.single().id)
    }
}
