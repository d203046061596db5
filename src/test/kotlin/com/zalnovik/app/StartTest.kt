// Pending: moves to src/test/kotlin once homepreview.PreviewPublisher lets HomePreviewSync, MovieRepository,
// HomeViewModel, HomeScreen and MainActivity into the build (passes there with them in).
package com.zalnovik.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.standin.CatalogServer
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// MainActivity finds the server from the saved domain list, then shows home with the server's rows.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: CatalogServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); server?.stop() }

    // What MyApplication does before the launcher starts: the saved list, then DomainManager.init.
    private fun launch(origin: String) {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("domains_list", origin).putInt("current_index", 0).commit()
        DomainManager.init(context)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startConnectsAndHomeShowsServerRows() {
        server = CatalogServer().start()
        launch(server!!.origin)
        // The first rows on screen: "Новинки" (every category) and "Фильмы" (the server's movie page).
        waitForText("Новинки")
        waitForText("Последний рейс")
    }

    @Test fun unreachableServerShowsErrorAndRetryReachesHome() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        launch("http://${InetAddress.getLoopbackAddress().hostAddress}:$port")
        waitForText("Повторить подключение")
        server = CatalogServer(port = port).start()
        compose.onNodeWithText("Повторить подключение").performClick()
        waitForText("Последний рейс")
    }
}
