/*
 * Calls StatsManager.init, whose registration reaches the server in the background, then polls
 * server.events every 20 ms for up to 10 seconds. It expects exactly one recorded event, carrying
 * the register action and the device type, Android version and app version.
 */
package com.zalnovik.app.utils

import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Device registration, sent once the domain is connected (runConnectedTasks).
@RunWith(RobolectricTestRunner::class)
class StatsManagerTest {
    private lateinit var server: CatalogServer

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    @Test fun registrationReachesTheBackend() {
        StatsManager.init(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        while (server.events.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // single() fails on zero events, when the deadline passed, as well as on two, so the
        // registration must be sent exactly once.
        val event = server.events.single()
        assertEquals("register", event["action"])
        assertEquals("phone", event["device_type"])
        assertEquals("35", event["android_version"])
        assertEquals("1.8.9", event["app_version"])
    }
}
