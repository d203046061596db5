package com.zalnovik.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.pointAppAt
import com.zalnovik.app.standin.unreachableOrigin
import com.zalnovik.app.standin.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MainActivity finds the server from the saved domain list, then shows home with the server's rows.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: CatalogServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() { scenario?.close(); server?.stop() }

    private fun launch(origin: String) {
        pointAppAt(origin)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) = compose.waitForText(text)

    // Home's list composes only what is on screen (the banner comes first): scrolls it to the row.
    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNodeWithTag("home").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun startConnectsAndHomeShowsServerRows() {
        server = CatalogServer().start()
        launch(server!!.origin)
        // The first rows on screen: "Новинки" (every category) and "Фильмы" (the server's movie page).
        scrollTo("Новинки")
        scrollTo("Последний рейс")
    }

    @Test fun unreachableServerShowsErrorAndRetryReachesHome() {
        val origin = unreachableOrigin()
        launch(origin)
        waitForText("Повторить подключение")
        server = CatalogServer(port = origin.substringAfterLast(':').toInt()).start()
        compose.onNodeWithText("Повторить подключение").performClick()
        scrollTo("Последний рейс")
    }
}
