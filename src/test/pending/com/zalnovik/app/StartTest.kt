package com.zalnovik.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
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
import org.robolectric.annotation.LooperMode

// MainActivity finds the server from the saved domain list, then shows home with the server's rows.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: CatalogServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @org.junit.Before fun log() { org.robolectric.shadows.ShadowLog.stream = System.out }
    @After fun stop() { scenario?.close(); server?.stop() }

    // What MyApplication does before the launcher starts: the saved list, then DomainManager.init.
    private fun launch(origin: String) {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("domains_list", origin).putInt("current_index", 0).commit()
        DomainManager.init(context)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) = try { compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString(30)); throw e }

    @Test fun startConnectsAndHomeShowsServerRows() {
        server = CatalogServer().start()
        launch(server!!.origin)
        // The first rows on screen: "Новинки" (every category, newest first) and "Фильмы".
        waitForText("Вечер с Орловым")
        waitForText("Последний рейс")
    }

    @Test fun unreachableServerShowsErrorAndRetryReachesHome() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        launch("http://127.0.0.1:$port".replace("127.0.0.1", InetAddress.getLoopbackAddress().hostAddress!!))
        waitForText("Повторить подключение")
        server = CatalogServer(port = port).start()
        compose.onNodeWithText("Повторить подключение").performClick()
        waitForText("Вечер с Орловым")
    }
}
