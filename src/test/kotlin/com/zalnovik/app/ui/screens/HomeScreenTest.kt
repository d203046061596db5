package com.zalnovik.app.ui.screens

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.standin.waitForText
import com.zalnovik.app.viewmodel.HomeViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Home against the stand-in backend: the first banner by position opens its film, a genre chip opens
// that genre's movie list, and the popular actors (from the top tokens) open the actor page; a film
// the film page saved shows in the continue-watching row and opens its page.
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: CatalogServer
    private lateinit var nav: NavHostController

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNodeWithTag("home").performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun onlyShows(text: String, gone: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodes(hasText(gone)).fetchSemanticsNodes().isEmpty()
    }

    @Test fun bannerGenreAndActorOpenTheirPages() {
        // The popular-tokens address is hidden in the app, so the top request is given here.
        val model = HomeViewModel().apply {
            topRequest = { listOf("severnyi-veter", "gorod-teney") }
            loadAllCategories()
        }
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { HomeScreen(nav, model) }
                composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
                composable("category/genre/{genre}") {
                    CategoryMoviesScreen(nav, "movie", genreName = Uri.decode(it.arguments?.getString("genre")))
                }
                composable("actor/{id}") { ActorScreen(nav, it.arguments?.getString("id").orEmpty()) }
            }
        }
        compose.waitForText("Премьера недели: Звёздная пыль")
        compose.onNodeWithText("Смотреть").performClick()
        compose.waitForText("film zvezdnaya-pyl")

        compose.runOnUiThread { nav.popBackStack("home", inclusive = false) }
        scrollTo("Драмы")
        compose.onNodeWithText("Драмы").performClick()
        // The drama films of the movie list, and no longer home's action film.
        onlyShows("Тихая гавань", gone = "Последний рейс")

        compose.runOnUiThread { nav.popBackStack("home", inclusive = false) }
        scrollTo("Анна Ветрова")
        compose.onNodeWithText("Анна Ветрова").performClick()
        compose.waitForText("Актриса театра и кино.")
    }

    @Test fun filmSavedByTheFilmPageShowsInContinueRowAndOpens() {
        addToContinueWatching(ApplicationProvider.getApplicationContext(), "tihaya-gavan")
        val model = HomeViewModel().apply {
            topRequest = { listOf("severnyi-veter") }
            loadAllCategories()
        }
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { HomeScreen(nav, model) }
                composable("movie/{token}") { Text("film " + it.arguments?.getString("token")) }
            }
        }
        scrollTo("Продолжить просмотр")
        // The continue row stands above "Новинки", which lists the film too: its card comes first.
        compose.onAllNodes(hasText("Тихая гавань")).onFirst().performClick()
        compose.waitForText("film tihaya-gavan")
    }
}
