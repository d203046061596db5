/*
 * Drives one navigation graph of home, the notifications list, a notification's detail and a
 * placeholder film route. The data comes from the CatalogServer that connectToStandInBackend
 * starts before the test and stop() closes after it. The single test walks one path in order: the
 * home badge, the list's order and unread marks, opening the older item, going back through the
 * back stack, then opening the newer item and its download action. Each step relies on the read
 * state the step before it left, so the steps cannot be reordered.
 */
package com.zalnovik.app.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.waitForText
import com.zalnovik.app.utils.NotificationsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The home bell's unread count and the notifications list against the stand-in backend: newest first with unread marks, one opened
// (its film link too), the read state it leaves behind, and the update's download link.
@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var server: CatalogServer
    /**
     * Assigned inside setContent so that the test can later pop the back stack from runOnUiThread
     * with the same controller the NavHost uses.
     */
    private lateinit var nav: NavHostController

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    /**
     * Counts every node whose content description is "Непрочитано". With no marks on screen it
     * returns 0 rather than failing, which lets waitUntil poll it.
     */
    private fun unreadMarks() = compose.onAllNodesWithContentDescription("Непрочитано").fetchSemanticsNodes().size

    @Test fun listDetailAndReadState() {
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { HomeScreen(nav) }
                composable("notifications") { NotificationsScreen(nav) }
                composable("notification_detail/{notificationId}") {
                    // A missing or non-numeric id falls back to 0 instead of failing the route.
                    NotificationDetailScreen(nav, it.arguments?.getString("notificationId")?.toIntOrNull() ?: 0)
                }
                // The film route only prints its token, so the test can check which film the
                // detail's link asked for.
                composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
            }
        }
        // The home bell counts both unread, and opens the list.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Уведомления").performClick()
        compose.waitForText("Обновление")
        // A smaller boundsInRoot.top means the node is drawn higher, so newer < older asserts that
        // "Обновление" sits above "Новый сезон".
        val newer = compose.onNodeWithText("Обновление").fetchSemanticsNode().boundsInRoot.top
        val older = compose.onNodeWithText("Новый сезон").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < older)
        assertEquals(2, unreadMarks())

        // Opening the older one marks everything up to it read, and its film token opens the film.
        compose.onNodeWithText("Новый сезон").performClick()
        compose.waitForText("Вышел второй сезон")
        // Reads the stored last-read time straight from NotificationsManager and compares it with
        // the expected timestamp. It polls because the write can land after the detail text is
        // already shown.
        compose.waitUntil(5_000) { NotificationsManager.getLastReadTime(RuntimeEnvironment.getApplication()) == 1765400000L }
        compose.onNodeWithText("Смотреть").performClick()
        compose.waitForText("film gorod-teney")

        // inclusive = false leaves "notifications" on top of the stack. NavController calls go
        // through runOnUiThread so that they run on the main thread.
        compose.runOnUiThread { nav.popBackStack("notifications", inclusive = false) }
        compose.waitForText("Обновление")
        // Only the newer item is still unread after the older one was opened, so the marks drop
        // from 2 to 1.
        compose.waitUntil(5_000) { unreadMarks() == 1 }
        compose.runOnUiThread { nav.popBackStack("home", inclusive = false) }
        // Back on home, the badge has to redraw with the lowered count "1".
        compose.waitUntil(20_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }

        // The update's download link opens outside the app.
        compose.onNodeWithContentDescription("Уведомления").performClick()
        compose.waitForText("Обновление")
        compose.onNodeWithText("Обновление").performClick()
        compose.waitForText("Скачать")
        // The update's detail offers only a download action and no film link.
        compose.onNodeWithText("Смотреть").assertDoesNotExist()
        compose.onNodeWithText("Скачать").performClick()
        // Takes the intent that the click recorded on the activity's Robolectric shadow; if
        // nothing was started it is null and the next line fails.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://download.example.com/zalnovik.apk", started.dataString)
    }
}
