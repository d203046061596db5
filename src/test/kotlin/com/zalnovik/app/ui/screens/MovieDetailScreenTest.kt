/*
 * Opens MovieDetailScreen in a NavHost whose player and actor destinations only show text, against
 * a CatalogServer started after Firebase for each test. Tests check the screen's side effects in
 * the app's own stores (history, continue watching, favourites), the activities it starts (seen
 * through the Robolectric shadow of the compose activity) and the events the server records. The
 * runner uses a plain Application instead of the app's own. A second class launches MainActivity
 * with a deep link, and because of that plain Application it sets up Firebase through its content
 * provider by hand.
 */
package com.zalnovik.app.ui.screens

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.provider.FirebaseInitProvider
import com.zalnovik.app.PlayerActivity
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.standin.waitForText
import com.zalnovik.app.utils.FavoritesManager
import com.zalnovik.app.utils.HistoryManager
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

// The film page ("movie/{token}") against the stand-in backend: a film (info, trailer, history,
// continue watching, the player choice, the favourite toggle), a series (seasons, an episode starting
// the player and its stats event), the TV layout, and a token the server does not know.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieDetailScreenTest {
    /**
     * The activity must be a real ComponentActivity so that its shadow can report the activities
     * the screen starts.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: CatalogServer
    private lateinit var nav: NavHostController
    /**
     * A getter, so each use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Firebase is prepared before the backend connection, so it is in place when the screen first
     * composes.
     */
    @Before fun start() {
        startStandInFirebase()
        server = connectToStandInBackend()
    }
    @After fun stop() = server.stop()

    /**
     * The start destination is the route pattern itself and carries no argument, so the first page
     * falls back to the token passed in; pages reached by navigating use their own argument.
     */
    private fun open(token: String) = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "movie/{token}") {
            composable("movie/{token}") { MovieDetailScreen(nav, it.arguments?.getString("token") ?: token) }
            // Text placeholders, so a navigation shows up as a route change alone.
            composable("player/{url}") { Text("player") }
            composable("actor/{id}") { Text("actor " + it.arguments?.getString("id")) }
        }
    }

    // Lazy lists compose only what is on screen: scrolls the page until an item with this text is there.
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // The page is one lazy list tagged "movie-detail"; a failed scroll means the item is not
        // composed yet, and the scroll is retried for up to 10 s.
        runCatching { compose.onNodeWithTag("movie-detail").performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun filmPageRecordsTheVisitAndOffersBothPlayers() {
        open("severnyi-veter")
        compose.waitForText("Северный ветер")
        compose.waitForText("Трейлер")
        // Opening the page is enough to write the visit, with this film as the first history
        // entry.
        assertEquals("severnyi-veter", HistoryManager.getHistory(context).first().token)
        // Continue watching is stored as a single string under "tokens"; with one film saved it is
        // just that token.
        assertEquals("severnyi-veter", context.getSharedPreferences("zalnovik_continue_watching", Context.MODE_PRIVATE).getString("tokens", null))

        compose.onNodeWithText("Смотреть").performClick()
        // "Плеер 2" stays inside the app and navigates to the player route with the embed URL as
        // its argument.
        compose.onNodeWithText("Плеер 2").performClick()
        compose.waitForIdle()
        assertEquals("player/{url}", nav.currentDestination?.route)
        // The URL travels URL-encoded in the route, so it is decoded before the comparison.
        assertEquals("https://player.example.com/embed/severnyi-veter", nav.currentBackStackEntry?.arguments?.getString("url")?.let { java.net.URLDecoder.decode(it, "UTF-8") })

        // Player 1 asks for the player domain (the stand-in speaks no https, so the link stays) and starts PlayerActivity.
        compose.runOnUiThread { nav.popBackStack() }
        compose.waitForText("Смотреть")
        compose.onNodeWithText("Смотреть").performClick()
        compose.onNodeWithText("Плеер 1").performClick()
        var started: android.content.Intent? = null
        // PlayerActivity is started only after the domain request returns, so the started intent
        // is polled for.
        compose.waitUntil(10_000) { started = shadowOf(compose.activity).nextStartedActivity; started != null }
        assertEquals("https://player.example.com/embed/severnyi-veter", started!!.getStringExtra("url"))
    }

    // Rating, comments and share go to hidden endpoints: signed out, each ends on its error message.
    @Test
    fun accountPartsShowTheirErrors() {
        open("severnyi-veter")
        compose.waitForText("Поделиться")
        // performScrollTo brings each button on screen before the click.
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        compose.waitForText("Не удалось поделиться")
        compose.onNodeWithText("Оценить").performScrollTo().performClick()
        // Choosing 3 in the rating dialog sends the request that fails.
        compose.onNodeWithText("3").performClick()
        compose.waitForText("Не удалось сохранить оценку")
        // The dialog has to be closed before the page can be scrolled further.
        compose.onNodeWithText("Закрыть").performClick()
        scrollTo("Войдите в аккаунт")
        // While signed out, the comments section asks the user to sign in and offers no send
        // button.
        compose.onNodeWithText("Отправить").assertDoesNotExist()
    }

    @Test
    fun castAndSimilarFilmsOpenTheirPages() {
        open("severnyi-veter")
        compose.waitForText("Северный ветер")
        scrollTo("Анна Ветрова")
        compose.onNodeWithText("Анна Ветрова").performClick()
        compose.waitForIdle()
        // A cast member opens the actor route with its id.
        assertEquals("tmdb-101", nav.currentBackStackEntry?.arguments?.getString("id"))
        compose.runOnUiThread { nav.popBackStack() }
        // The section header is reached first, then the film inside it.
        scrollTo("Похожие")
        scrollTo("Тихая гавань")
        compose.onNodeWithText("Тихая гавань").performClick()
        compose.waitForIdle()
        assertEquals("tihaya-gavan", nav.currentBackStackEntry?.arguments?.getString("token"))
    }

    @Test
    fun favouriteToggles() {
        open("tihaya-gavan")
        compose.waitForText("В избранное")
        compose.onNodeWithText("В избранное").performScrollTo().performClick()
        compose.waitForText("В избранном")
        assertTrue(FavoritesManager.isFavorite(context, "tihaya-gavan"))
        compose.onNodeWithText("В избранном").performScrollTo().performClick()
        compose.waitForText("В избранное")
        assertFalse(FavoritesManager.isFavorite(context, "tihaya-gavan"))
    }

    @Test
    fun seriesEpisodeStartsThePlayer() {
        open("gorod-teney")
        compose.waitForText("Город теней")
        scrollTo("2 сезон")
        // Picking season 2 replaces the episode list with that season's episodes.
        compose.onNodeWithText("2 сезон").performClick()
        scrollTo("Серии · 2 сезон")
        scrollTo("2 серия")
        compose.onNodeWithText("4 серия").assertDoesNotExist()
        compose.onNodeWithText("2 серия").performClick()

        // An episode starts PlayerActivity directly instead of using a navigation route.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // The season and episode are added to the embed URL as query parameters, and the title
        // combines the film name with them.
        assertEquals("https://player.example.com/embed/gorod-teney?season=2&episode=2", started.getStringExtra("url"))
        assertEquals("Город теней - 2 сезон 2 серия", started.getStringExtra("title"))
        // The view event is sent to the server after the player starts, so it is polled for in the
        // server's recorded events.
        compose.waitUntil(5_000) { server.events.any { it["action"] == "view" && it["movie_token"] == "gorod-teney" } }
    }

    @Test
    @Config(qualifiers = "television")
    fun tvSeriesPageShowsSeasonsAndTeam() {
        // The television qualifier switches the page to its TV layout.
        open("gorod-teney")
        compose.waitForText("Город теней")
        scrollTo("1 сезон")
        scrollTo("Съёмочная группа")
    }

    @Test
    fun unknownTokenShowsNotFound() {
        open("no-such-film")
        // An unknown token ends on the not-found state, which offers a retry.
        compose.waitForText("Фильм не найден")
        compose.onNodeWithText("Повторить").assertExists()
    }
}

// zalnovik://movie/<token> given to MainActivity opens the film page once the server is found.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieDeepLinkTest {
    /**
     * An empty rule: the activity is launched by ActivityScenario, and the rule only reads its
     * compose tree.
     */
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun deepLinkOpensTheFilmPage() {
        // Creates FirebaseInitProvider and runs it, so Firebase is set up before MainActivity
        // starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // Serves the default data set; unlike the other tests, this one stops the server in its
        // own finally block.
        val server = CatalogServer().start()
        // Points the app's domain settings at this server, so MainActivity's server lookup finds
        // it.
        com.zalnovik.app.standin.pointAppAt(server.origin)
        // The explicit class makes the intent go to MainActivity, with the deep-link URI as its
        // data.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("zalnovik://movie/gorod-teney"))
            .setClass(RuntimeEnvironment.getApplication(), com.zalnovik.app.MainActivity::class.java)
        val scenario = androidx.test.core.app.ActivityScenario.launch<com.zalnovik.app.MainActivity>(intent)
        // Closing the scenario and stopping the server in finally runs even when a wait fails.
        try {
            // The favourite button appears only once the film page has loaded.
            compose.waitForText("В избранное")
            compose.onNodeWithText("Город теней").assertExists()
        } finally {
            scenario.close()
            server.stop()
        }
    }
}
