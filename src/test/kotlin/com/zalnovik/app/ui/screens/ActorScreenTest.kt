/*
 * Drives ActorScreen inside a small NavHost whose only other destination, "movie/{token}",
 * composes nothing, so a click on a film is checked by the route and argument it leaves on the
 * back stack. Two tests use the data set from connectToStandInBackend. The other two serve a copy
 * of that catalogue with 22 extra films from a temporary file, and point the app's saved domain
 * list at that server before opening the screen. The server started by a test is stopped after it.
 * Every wait polls the compose tree for up to 10 s.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalnovik.app.DomainManager
import com.zalnovik.app.checkDomainConnection
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The actor route ("actor/{id}") against the stand-in backend: profile, biography sections, filmography
// pages, a film opening "movie/<token>", and an id the server does not know.
@RunWith(RobolectricTestRunner::class)
class ActorScreenTest {
    /**
     * The compose rule hosts content in a ComponentActivity, and open() sets that content once per
     * test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Nullable because each test starts its own server, and stop() only acts when one was set.
     */
    private var server: CatalogServer? = null
    /**
     * Assigned inside setContent by open(), so it can be read only after the content has composed.
     */
    private lateinit var nav: NavHostController

    @After fun stop() { server?.stop() }

    /**
     * The "actor" route takes no argument: the id reaches ActorScreen through the closure, not
     * through the back stack.
     */
    private fun open(id: String) = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "actor") {
            composable("actor") { ActorScreen(nav, id) }
            composable("movie/{token}") { }
        }
    }

    /**
     * The match is a substring match, so a line that contains more text also counts; after 10 s
     * without a match, waitUntil throws and fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // Lazy lists compose only what is on screen: scrolls the list until an item with this text is there.
    private fun scrollTo(list: String, text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the tagged list or a matching item is missing, for
        // example while data still loads; runCatching turns that into false so the scroll is
        // retried until it succeeds.
        runCatching { compose.onNodeWithTag(list).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    // The stand-in catalogue plus 22 films of one voice actor, so the filmography has a second page.
    private fun connectWithLongFilmography() {
        // The path is resolved against the working directory of the test run.
        val data = JsonParser.parseString(File("stubs/server/catalog.json").readText()).asJsonObject
        val movies = data.getAsJsonArray("movies")
        // The loop adds ids 9000 to 9021, tokens "dub-0" to "dub-21" and years 1990 to 2011, each
        // with one cast entry for "legacy-7" playing one role.
        repeat(22) { i ->
            movies.add(JsonObject().apply {
                addProperty("id", 9000 + i); addProperty("token", "dub-$i"); addProperty("name", "Дубляж $i")
                addProperty("year", 1990 + i)
                add("cast", JsonArray().apply { add(JsonObject().apply { addProperty("id", "legacy-7"); add("roles", JsonArray().apply { add("Голос") }) }) })
            })
        }
        // The file is removed when the JVM exits, and the server reads the modified catalogue from
        // it.
        val file = File.createTempFile("actor-catalog", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = CatalogServer(file).start()
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so DomainManager.init already sees a list holding only
        // this server's origin, with index 0 selecting it.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("domains_list", server!!.origin).putInt("current_index", 0).commit()
        DomainManager.init(context)
        // checkDomainConnection is suspending and is run with runBlocking; check() fails the test
        // at once if the server is not reached.
        check(runBlocking { checkDomainConnection() })
    }

    @Test
    fun actorWithBiographyAndFilmographyOpensAFilm() {
        // Kept in the field so that stop() shuts it down after the test.
        server = connectToStandInBackend()
        open("tmdb-101")
        waitFor("Актриса театра и кино.")
        compose.onNodeWithText("Анна Ветрова").assertExists()
        // A single scroll with no retry, since the biography has already shown by the time this
        // runs.
        compose.onNodeWithTag("actor-list").performScrollToNode(hasText("Главные награды"))
        compose.onNodeWithText("«Ника» за лучшую женскую роль.", substring = true).assertExists()
        // The biography may come from an earlier test's cache, ahead of the filmography.
        scrollTo("actor-list", "Северный ветер")
        // Four films fit on one page, so no further page is offered.
        compose.onNodeWithText("Показать ещё").assertDoesNotExist()
        compose.onNodeWithText("Северный ветер", substring = true).performClick()
        compose.waitForIdle()
        // The destination keeps its route pattern, and the token appears only among the entry's
        // arguments.
        assertEquals("movie/{token}", nav.currentDestination?.route)
        assertEquals("severnyi-veter", nav.currentBackStackEntry?.arguments?.getString("token"))
    }

    @Test
    fun nextFilmographyPageIsAppended() {
        connectWithLongFilmography()
        open("legacy-7")
        waitFor("Кэнта Мори")
        scrollTo("actor-list", "Показать ещё")
        // The extra films are not on the first filmography page: "Дубляж 0" appears only once the
        // next page is added.
        compose.onNodeWithText("Дубляж 0", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Показать ещё").performClick()
        scrollTo("actor-list", "Дубляж 0")
        // Once the second page is appended the server has no more, so the button is gone.
        compose.onNodeWithText("Показать ещё").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "television")
    fun tvOffersMoreFilmsOnlyWhileTheServerHasMore() {
        connectWithLongFilmography()
        open("legacy-7")
        // The television layout uses its own list tag, "tv-actor-list", and a different button
        // label.
        waitFor("Профиль актёра")
        scrollTo("tv-actor-list", "Ещё фильмы")
        compose.onNodeWithText("Ещё фильмы").performClick()
        // The button disappearing means the loaded page was the last; "Повторить" staying absent
        // shows the request did not fail.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ещё фильмы")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Повторить").assertDoesNotExist()
    }

    @Test
    fun unknownIdShowsTheErrorWithRetry() {
        server = connectToStandInBackend()
        open("tmdb-999")
        // The error item sits inside the list, so it is reached by scrolling like any other item.
        scrollTo("actor-list", "Не удалось загрузить данные персоны")
        compose.onNodeWithText("Повторить").assertExists()
        compose.onNodeWithText("Фильмы не найдены").assertDoesNotExist()
        // The loading text is still in the list next to the error; the scroll throws if it is
        // missing.
        compose.onNodeWithTag("actor-list").performScrollToNode(hasText("Загружаем профиль…"))
    }
}
