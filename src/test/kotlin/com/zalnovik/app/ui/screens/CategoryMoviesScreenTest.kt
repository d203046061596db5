/*
 * Drives CategoryMoviesScreen against a CatalogServer that serves the base catalogue plus 16 added
 * films. The screen's view model is captured as it composes, so that loaded tokens, paging and
 * filter state can be read directly from its state flows. The film route shows plain text, so a
 * click on a card is checked by that text. Each wait idles the main looper on every poll, so that
 * work posted to the main thread runs before the condition is checked. The server is started
 * before each test and stopped after it.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonParser
import com.zalnovik.app.DomainManager
import com.zalnovik.app.checkDomainConnection
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// The category list against the stand-in backend: paging, a genre section, the filters dialog, the
// popular list, and a card opening its film.
@RunWith(RobolectricTestRunner::class)
class CategoryMoviesScreenTest {
    /**
     * A plain compose rule: no test here needs the activity itself.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Started in start() and stopped in stop().
     */
    private lateinit var server: CatalogServer
    /**
     * Set each time the category destination composes, so it always refers to the view model the
     * screen is using.
     */
    private lateinit var vm: CategoryMoviesViewModel

    // The stand-in's data set plus 16 older films in "movie", so that category runs past one page
    // of 20 (7 + 16 = 23).
    @Before
    fun start() {
        // The same base data set the other screen tests use, read from the working directory.
        val data = JsonParser.parseString(File("stubs/server/catalog.json").readText()).asJsonObject
        // The extra films get ids 100 to 115, tokens "extra-0" to "extra-15" and added dates
        // 2024-01-10 to 2024-01-25; they are all drama, all from one country and all in one year.
        repeat(16) { i ->
            data.getAsJsonArray("movies").add(JsonParser.parseString(
                """{"id": ${100 + i}, "token": "extra-$i", "name": "Фильм $i", "year": 2010, "category_slug": "movie",
                   "genres": ["драма"], "countries": ["Россия"], "views": 10, "added": "2024-01-${10 + i} 10:00:00",
                   "translations": [], "cast": [], "directors": []}"""
            ))
        }
        // Deleted when the JVM exits; the server serves the modified JSON from this file.
        val file = File.createTempFile("catalog", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = CatalogServer(file).start()
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so DomainManager.init reads a list holding only this
        // server, selected by index 0.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("domains_list", server.origin).putInt("current_index", 0).commit()
        DomainManager.init(context)
        // check() fails setup if the server cannot be reached.
        check(runBlocking { checkDomainConnection() })
    }

    @After
    fun stop() = server.stop()

    private fun show(slug: String, genre: String? = null) = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "category") {
            // The screen's own viewModel(): cleared with the activity, which cancels its requests.
            composable("category") { CategoryMoviesScreen(nav, slug, viewModel<CategoryMoviesViewModel>().also { vm = it }, genreName = genre) }
            // Prints the token it received, so the test can find it by text.
            composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
        }
    }

    /**
     * Read from the view model's state rather than from the UI, so even items not on screen are
     * counted.
     */
    private fun tokens() = vm.movies.value.map { it.token }

    /**
     * Up to 20 s; idling the main looper on each poll runs pending main-thread work before the
     * condition is tested.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The filters dialog is opened by the second clickable node with the Button role; if the
     * button order changes, this index has to change too.
     */
    private fun openFilters() =
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].performClick()

    @Test
    fun categoryLoadsFirstAndNextPageAndOpensAFilm() {
        show("movie")
        // With 23 films the first page holds 20, and hasMore reports that more pages remain.
        waitFor { tokens().size == 20 }
        assertEquals(listOf("poslednii-reis", "kot-i-mayak"), tokens().take(2))
        compose.onNodeWithText("Фильмы").assertExists()
        assertTrue(vm.hasMore.value)

        // Scrolling to index 19, the last loaded item, is what makes the screen ask for the next
        // page.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        // The remaining 3 films arrive (20 + 3 = 23); extra-0 ends the list, and hasMore becomes
        // false.
        waitFor { tokens().size == 23 }
        assertEquals("extra-0", tokens().last())
        assertFalse(vm.hasMore.value)

        // Back to the top, so that the first card is composed again and can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Последний рейс").performClick()
        compose.onNodeWithText("film poslednii-reis").assertExists()
    }

    @Test
    fun genreSectionListsOnlyThatGenre() {
        show("movie", genre = "комедия")
        // Also waits for the metadata to finish, so the lists of genres and years checked below
        // are complete.
        waitFor { tokens().isNotEmpty() && !vm.metadataLoading.value }
        assertEquals(listOf("ulybka-fortuny", "lesnye-druzya"), tokens())
        assertEquals(listOf("комедия"), vm.availableGenres.value)
        // Only the years of the two comedies are offered, newest first.
        assertEquals(listOf(2018, 2012), vm.availableYears.value)
        compose.onNodeWithText("Улыбка фортуны").assertExists()
    }

    @Test
    fun filterAppliedEmptyThenReset() {
        show("movie")
        // The dialog can list a country only after the metadata has loaded it.
        waitFor { tokens().isNotEmpty() && "Франция" in vm.availableCountries.value }

        openFilters()
        compose.onNodeWithText("Франция").performClick()
        compose.onNodeWithText("Применить").performClick()
        // With the country filter applied, only one film of the category is left.
        waitFor { tokens() == listOf("ulybka-fortuny") }
        assertEquals("Франция", vm.currentFilters.value.country)

        // No film of the category comes from Japan: the empty view, until the reset.
        openFilters()
        compose.onNodeWithText("Япония").performClick()
        compose.onNodeWithText("Применить").performClick()
        // Waiting for isLoading to clear ensures the empty view is checked, not a loading state.
        waitFor { tokens().isEmpty() && !vm.isLoading.value }
        compose.onNodeWithText("Фильмы не найдены").assertExists()
        compose.onNodeWithText("Попробуйте изменить фильтры").assertExists()

        openFilters()
        compose.onNodeWithText("Сбросить").performClick()
        // The reset clears the country and reloads the full first page of 20.
        waitFor { tokens().size == 20 }
        assertEquals(null, vm.currentFilters.value.country)
        compose.onNodeWithText("Фильмы не найдены").assertDoesNotExist()
    }

    @Test
    fun popularListsByViews() {
        show("popular")
        waitFor { tokens().isNotEmpty() }
        assertEquals(listOf("gorod-teney", "zvezdnaya-pyl", "akademiya-grez"), tokens().take(3))
        // All 28 films come back in a single list with no further page, more than the 20 of one
        // category page.
        assertEquals(28, tokens().size)
        assertFalse(vm.hasMore.value)
        compose.onNodeWithText("Популярные").assertExists()
    }
}
