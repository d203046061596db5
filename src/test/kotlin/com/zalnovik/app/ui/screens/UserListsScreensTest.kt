/*
 * Each test seeds what its screen reads (FavoritesManager, HistoryManager, raw SharedPreferences
 * or a FirebaseAuth account), mounts that one screen through show(), then waits for text and
 * checks both the UI and the stored lists after clicks. Setup starts Firebase first and then the
 * backend. Teardown signs out and stops the server, so neither the signed-in user nor the server
 * carries over to the next test. A row click is checked through the movie/{token} destination,
 * which prints the token it received.
 */
package com.zalnovik.app.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.startStandInFirebase
import com.zalnovik.app.standin.waitForText
import com.zalnovik.app.utils.FavoritesManager
import com.zalnovik.app.utils.HistoryManager
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The user's lists against the stand-in backend: favourites, history, new episodes, continue watching,
// rated films (signed out, and signed in up to the hidden list address) and popular (its token list sits
// behind a hidden address). Signed out, favourites and history are the local lists.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserListsScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: CatalogServer
    private lateinit var nav: NavHostController
    /**
     * A getter, so each access returns the Application that Robolectric created for the running
     * test rather than one captured earlier.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The two fixtures differ in token and categorySlug. The tokens are what the stored-list
     * assertions and the movie/{token} destination compare against.
     */
    private val film = Movie(id = 3, token = "poslednii-reis", name = "Последний рейс", poster = null, ratingKp = 7.1,
        ratingImdb = null, description = null, categorySlug = "movie")
    private val serial = Movie(id = 8, token = "gorod-teney", name = "Город теней", poster = null, ratingKp = null,
        ratingImdb = null, description = null, categorySlug = "serial")

    @Before fun start() {
        // The auth prefs live in the default FirebaseApp's context, as at process start.
        startStandInFirebase()
        server = connectToStandInBackend()
    }

    @After fun stop() {
        // FirebaseAuth keeps its instance and current user in a companion object, so without this
        // sign-out a user signed in by one test could still be current in the next.
        FirebaseAuth.getInstance().signOut()
        server.stop()
    }

    /**
     * Mounts the screen as the start destination of a fresh NavHost. Its only other destination,
     * movie/{token}, just prints "film <token>", so waiting for that text proves that a row
     * navigated with the right token.
     */
    private fun show(route: String, screen: @Composable (NavHostController) -> Unit) = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = route) {
            composable(route) { screen(nav) }
            composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
        }
    }

    /**
     * Polls for up to 5 seconds until no node carries the text, because a removal may land a frame
     * or more after the click and an immediate assertDoesNotExist could still see the old row.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun favouritesListFilterRemoveAndOpen() {
        FavoritesManager.addToFavorites(context, film)
        FavoritesManager.addToFavorites(context, serial)
        show("favorites") { FavoritesScreen(it) }
        compose.waitForText("Последний рейс")
        compose.onNodeWithText("Город теней").assertExists()

        // With the series filter on, only the serial stays listed.
        compose.onNodeWithText("Сериалы").performClick()
        gone("Последний рейс")
        compose.onNodeWithText("Город теней").assertExists()
        // TV channels are the premium favourites: signed out, their list ends on its error and retry.
        compose.onNodeWithText("ТВ-каналы").performClick()
        compose.waitForText("Не удалось загрузить избранное")
        compose.onNodeWithText("Повторить").assertExists()
        compose.onNodeWithText("Все").performClick()
        compose.waitForText("Последний рейс")

        // Index 0 is the first row's delete button. The assertion below shows it belonged to the
        // film, leaving only the serial stored.
        compose.onAllNodesWithContentDescription("Удалить из избранного")[0].performClick()
        gone("Последний рейс")
        assertEquals(listOf("gorod-teney"), FavoritesManager.getFavorites(context).map { it.token })

        // Clicking a row navigates to movie/gorod-teney, which the NavHost renders as "film
        // gorod-teney".
        compose.onNodeWithText("Город теней").performClick()
        compose.waitForText("film gorod-teney")
    }

    @Test fun historyNewestFirstRemoveAndClear() {
        HistoryManager.addToHistory(context, film)
        HistoryManager.addToHistory(context, serial)
        // Visiting a film again moves it to the front instead of listing it twice.
        HistoryManager.addToHistory(context, film)
        assertEquals(listOf("poslednii-reis", "gorod-teney"), HistoryManager.getHistory(context).map { it.token })

        show("history") { HistoryScreen(it) }
        compose.waitForText("Последний рейс")
        // After re-adding, the film is first and the serial second, so delete button [1] belongs
        // to Город теней.
        compose.onAllNodesWithContentDescription("Удалить из истории")[1].performClick()
        gone("Город теней")
        assertEquals(listOf("poslednii-reis"), HistoryManager.getHistory(context).map { it.token })

        // Clearing must empty both the screen, which then shows its empty-state text, and the
        // stored history.
        compose.onNodeWithText("Очистить").performClick()
        compose.waitForText("История пуста")
        assertEquals(emptyList<Movie>(), HistoryManager.getHistory(context))
    }

    @Test fun newEpisodesOfTheWeekOpenTheirFilm() {
        // Nothing is seeded here, so the episodes shown come from the backend alone.
        show("new_episodes") { NewEpisodesScreen(it) }
        compose.waitForText("Город теней")
        compose.onNodeWithText("S2 • E3").assertExists()
        compose.onNodeWithText("Академия грёз").assertExists()
        // 200 hours ago lies outside the 7 days the screen asks for.
        compose.onNodeWithText("Семейный бизнес").assertDoesNotExist()

        compose.onNodeWithText("Город теней").performClick()
        compose.waitForText("film gorod-teney")
    }

    @Test fun continueWatchingListsSavedFilmsAndClears() {
        // Seeds the stored token list directly. Splitting "gorod-teney| poslednii-reis||" on '|'
        // gives "gorod-teney", " poslednii-reis" and two empty parts, and both films still appear,
        // so the screen copes with the space and the blanks. Only the serial gets a progress
        // entry.
        context.getSharedPreferences("zalnovik_continue_watching", Context.MODE_PRIVATE).edit()
            .putString("tokens", "gorod-teney| poslednii-reis||").putLong("progress_gorod-teney", 120L).commit()
        show("continue") { ContinueWatchingScreen(it) }
        compose.waitForText("Город теней")
        compose.onNodeWithText("Последний рейс").assertExists()

        compose.onNodeWithText("Очистить").performClick()
        compose.waitForText("Пока нечего продолжать")
        val prefs = context.getSharedPreferences("zalnovik_continue_watching", Context.MODE_PRIVATE)
        // An empty key set means clearing also dropped progress_gorod-teney, not just the token
        // list.
        assertEquals(setOf<String>(), prefs.all.keys)
    }

    @Test fun ratedMoviesAskToSignIn() {
        show("rated_movies") { RatedMoviesScreen(it) }
        compose.waitForText("Войдите в аккаунт, чтобы увидеть свои оценки")
    }

    @Test fun ratedMoviesSignedInReachTheirEmptyState() {
        // Signed in with a profile: the list request goes to the hidden address, fails there, and
        // RatingsManager maps that failure to an empty list.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rated-${UUID.randomUUID()}@example.org", "secret1")
        context.getSharedPreferences("zalnovik_auth_profiles", Context.MODE_PRIVATE).edit()
            .putString("current_profile_public_id", "main").commit()
        show("rated_movies") { RatedMoviesScreen(it) }
        compose.waitForText("Оценок пока нет")
        // Once signed in, the sign-in prompt must not appear alongside the empty state.
        compose.onNodeWithText("Войдите в аккаунт, чтобы увидеть свои оценки").assertDoesNotExist()
    }

    @Test fun popularShowsItsErrorAndRetry() {
        show("popular_all") { PopularZalnoVikScreen(it) }
        compose.waitForText("Не удалось загрузить популярное")
        compose.onNodeWithText("Повторить").assertExists()
    }
}
