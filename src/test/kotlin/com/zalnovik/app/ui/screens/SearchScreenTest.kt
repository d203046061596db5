/*
 * Holds two Robolectric classes that run with a plain Application instead of the app's own one.
 * SearchScreenTest builds an enlarged catalogue file, serves it with CatalogServer, points the app
 * at it and composes only the search route. It keeps the SearchViewModel in vm so tests can read
 * results, paging and loading state directly. SearchRouteTest launches the whole MainActivity
 * against a default CatalogServer and reaches search from home.
 */
package com.zalnovik.app.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonParser
import com.zalnovik.app.checkDomainConnection
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.pointAppAt
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.standin.waitForText
import com.zalnovik.app.utils.SearchHistoryItem
import com.zalnovik.app.utils.SearchHistoryManager
import com.zalnovik.app.viewmodel.SearchViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The search route against the stand-in backend (api/search.php): a query with two pages, one with
// none, and the recent searches it leaves behind.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: CatalogServer
    private lateinit var vm: SearchViewModel
    private val context get() = RuntimeEnvironment.getApplication()

    // The stand-in's data set plus 22 films "Ночной патруль N", so that query runs past one page of 20.
    @Before
    fun start() {
        startStandInFirebase()
        // The path is relative to the test's working directory, and the parsed object is changed
        // in place before it is written back out.
        val data = JsonParser.parseString(File("stubs/server/catalog.json").readText()).asJsonObject
        // Adds ids 200 to 221 with tokens patrul-0 to patrul-21, so the query "патруль" matches 22
        // films, one page of 20 plus 2.
        repeat(22) { i ->
            data.getAsJsonArray("movies").add(JsonParser.parseString(
                """{"id": ${200 + i}, "token": "patrul-$i", "name": "Ночной патруль $i", "year": 2015, "category_slug": "movie",
                   "genres": ["боевик"], "countries": ["Россия"], "views": 5, "added": "2024-02-${10 + i % 10} 10:00:00",
                   "translations": [], "cast": [], "directors": []}"""
            ))
        }
        // The enlarged catalogue goes to a temp file deleted when the JVM exits, and the server is
        // started on that file.
        val file = File.createTempFile("catalog", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = CatalogServer(file).start()
        pointAppAt(server.origin)
        // Setup stops with an IllegalStateException if checkDomainConnection returns false, so no
        // test runs with the app not pointed at a reachable server.
        check(runBlocking { checkDomainConnection() })
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "search") {
                // also captures the very view model instance the screen uses, so vm shows what the
                // screen shows.
                composable("search") { SearchScreen(nav, viewModel<SearchViewModel>().also { vm = it }) }
                composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
            }
        }
    }

    @After
    fun stop() = server.stop()

    /**
     * Lists the tokens of the results loaded so far, in their order.
     */
    private fun tokens() = vm.searchResults.value.map { it.token }

    /**
     * Idles the main looper on each poll, so work posted there runs between checks; the wait gives
     * up after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun resultsPageOnAndAFilmOpensWithItsQueryKept() {
        type("патруль")
        // The first page stops at 20 of the 22 matches.
        waitFor { tokens().size == 20 }
        compose.waitForText("Найдено: 22")
        assertTrue(vm.hasMore.value)

        // Header and count come first in the grid, so the last card is item 21.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(21)
        // Bringing the last card into view loads the second page, which adds the remaining 2
        // results.
        waitFor { tokens().size == 22 }
        assertEquals("patrul-21", tokens().last())
        // With all 22 of 22 loaded, hasMore turns false.
        assertFalse(vm.hasMore.value)

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Ночной патруль 0").performClick()
        compose.waitForText("film patrul-0")
        // Opening a result stores the query together with the token of the film opened from it,
        // first in the history.
        assertEquals(SearchHistoryItem("патруль", "patrul-0"), SearchHistoryManager.getLocalHistory(context).first())
    }

    @Test
    fun queryWithNoneShowsNothingFoundAndKeepsNoHistory() {
        type("абракадабра")
        // hasMore turns false only once the server has answered the first page.
        waitFor { !vm.hasMore.value && !vm.isLoading.value }
        compose.waitForText("Ничего не найдено")
        assertEquals(0, vm.totalResults.value)
        // The local history remains empty after this search.
        assertTrue(SearchHistoryManager.getLocalHistory(context).isEmpty())
    }

    @Test
    fun recentSearchShownAfterASearchAndFillsTheField() {
        type("ветер")
        compose.waitForText("Северный ветер")
        // Clearing the field brings the recent-searches block back in place of the results.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitForText("НЕДАВНИЕ ЗАПРОСЫ")
        // The query was stored without any film being opened, unlike the empty search in the test
        // above.
        assertEquals(listOf("ветер"), SearchHistoryManager.getLocalHistory(context).map { it.query })

        // Tapping the recent entry fills the field and runs the search again.
        compose.onNodeWithText("ветер").performClick()
        waitFor { tokens() == listOf("severnyi-veter") }
        compose.waitForText("Северный ветер")
    }
}

// The app's own route: home's search icon opens "search", whose results come from the server.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit creates a new instance for each test, so each test gets a server started at
     * construction and stopped in stop().
     */
    private val server = CatalogServer().start()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() { scenario?.close(); server.stop() }

    @Test
    fun homeSearchIconOpensSearch() {
        // With a plain Application configured, FirebaseInitProvider is set up by hand before
        // MainActivity launches.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        pointAppAt(server.origin)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Поиск").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Поиск").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("маяк")
        // The count line repeats the query in guillemets, so one film matched "маяк".
        compose.waitForText("Найдено: 1 • «маяк»")
    }
}
