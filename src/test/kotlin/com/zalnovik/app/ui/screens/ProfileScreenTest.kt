/*
 * Launches MainActivity itself through ActivityScenario once Firebase and the catalogue server are
 * running and a verified e-mail user is signed in. It then clicks through the profile path with an
 * empty compose rule that attaches to that activity. The server and scenario are nullable fields,
 * so stop() closes only what the test got as far as starting, even when it failed early.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.MainActivity
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.signInWithVerifiedEmail
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.standin.waitForText
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var server: CatalogServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The scenario closes before the server stops, so the app's requests do not hit a closed
     * server while it shuts down.
     */
    @After fun stop() { scenario?.close(); server?.stop() }

    // Home -> profile (the signed-in e-mail) -> my devices -> sign this device out -> support, which now asks for sign-in.
    // (Log out of all devices is tested in AllaAuthManagerTest: under the test rule the screen's coroutine resumes off
    // the main thread, where its toast cannot be made.)
    @Test fun profileShowsTheAccountItsDevicesAndOpensSupport() {
        startStandInFirebase()
        server = connectToStandInBackend()
        val email = signInWithVerifiedEmail()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The search icon's content description appearing is taken as the sign that home has
        // finished loading.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Поиск").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.waitForText(email)
        compose.onNodeWithText("Мои устройства").performClick()
        compose.waitForText("Это устройство")
        compose.onNodeWithText("Выйти со всех устройств").assertExists()
        // Only one "Удалить" exists at this point, the device row's button; it opens the
        // confirmation dialog.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Удалить это устройство?")
        // The dialog adds a second "Удалить", and onLast picks the later node, which the test
        // takes to be the dialog's confirm button.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        // Removing this device signs the app out, and the profile falls back to its sign-in
        // prompt.
        compose.waitForText("Войти в аккаунт")
        assertFalse(AllaAuthManager.isSignedIn())

        // The support item may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("Поддержка").performScrollTo().performClick()
        compose.waitForText("Войдите в аккаунт ZalnoVik, чтобы написать в поддержку.")
    }
}
