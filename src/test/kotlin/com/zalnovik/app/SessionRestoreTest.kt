package com.zalnovik.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.postAsOtherDevice
import com.zalnovik.app.standin.signInWithVerifiedEmail
import com.zalnovik.app.standin.startStandInFirebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// At start MainActivity asks the server whether this device is still linked to the account.
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: CatalogServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); server?.stop() }

    @Test fun aDeviceTheServerRefusesIsSignedOutAtStart() {
        startStandInFirebase()
        server = connectToStandInBackend()
        signInWithVerifiedEmail()
        // Another device of the account logs out of all devices, this one included.
        assertTrue(postAsOtherDevice("logout_all_devices.php").getBoolean("success"))

        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Start-up runs while home loads; the check drives the main looper only once there is content.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Поиск").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { !AllaAuthManager.isSignedIn() }
        assertEquals("Это устройство было отключено от аккаунта", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aServerErrorAtStartKeepsTheSession() {
        startStandInFirebase()
        server = connectToStandInBackend()
        signInWithVerifiedEmail()
        server!!.failing += "/api/device_status.php"

        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Start-up sends its stats only after the device check has ended.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Поиск").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { server!!.events.isNotEmpty() }
        assertTrue(AllaAuthManager.isSignedIn())
    }
}
