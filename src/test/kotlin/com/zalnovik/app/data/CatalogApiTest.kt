package com.zalnovik.app.data

import com.zalnovik.app.data.api.RetrofitClient
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.utils.StatsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

// Catalogue calls through the client the app builds once checkDomainConnection() has found the server,
// and a stats event sent to that server.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogApiTest {
    private lateinit var server: CatalogServer

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    private val api get() = RetrofitClient.getInstance()

    @Test fun categoryPagesFollowEachOther() = runBlocking {
        val first = api.getMoviesByCategory(1, 5, "movie")
        val second = api.getMoviesByCategory(2, 5, "movie")
        assertEquals(listOf("poslednii-reis", "kot-i-mayak"), first.data.take(2).map { it.token })
        assertTrue(first.has_more)
        assertEquals(listOf("ulybka-fortuny", "lesnye-druzya"), second.data.map { it.token })
        assertFalse(second.has_more)
    }

    @Test fun filtersNarrowTheCatalogue() = runBlocking {
        val page = api.getMoviesWithFilters(category = "movie", genre = "мультфильм", yearFrom = 2019, order = "year", orderDir = "desc")
        assertEquals(listOf("kot-i-mayak"), page.data.map { it.token })
    }

    @Test fun searchFindsByName() = runBlocking {
        val result = api.searchMovies("город", 1, 20)
        assertEquals(listOf("gorod-teney"), result.data.map { it.token })
        assertEquals(1, result.total)
    }

    @Test fun detailCarriesSeasonsAndPlayer() = runBlocking {
        val detail = api.getMovieDetail("gorod-teney")
        assertEquals(listOf(4, 3), detail.seasons!!.map { it.episodes!!.size })
        assertEquals("Сериалы", detail.categoryName)
        assertTrue(detail.genre!!.contains("детектив"))
        assertTrue(detail.iframe!!.isNotBlank())
    }

    @Test fun actorWithFilmography() = runBlocking {
        assertEquals("Анна Ветрова", api.getActor("tmdb-101").name)
        val films = api.getActorFilmography("tmdb-101", 1, 20)
        assertEquals(1, films.page)
        assertEquals(listOf("semeinyi-biznes", "gorod-teney", "severnyi-veter", "zvezdnaya-pyl"), films.data.map { it.token })
    }

    @Test fun newEpisodesOfTheLastDays() = runBlocking {
        assertEquals(listOf("gorod-teney", "akademiya-grez"), api.getNewEpisodes(2, 10).map { it.movieToken })
    }

    @Test fun unknownTokenIsAnError() = runBlocking {
        val error = runCatching { api.getMovieDetail("no-such-film") }.exceptionOrNull()
        assertEquals(404, (error as HttpException).code())
    }

    @Test fun searchStatsReachTheServer() {
        StatsManager.trackSearch("город теней", 1)
        val deadline = System.currentTimeMillis() + 5000
        while (server.events.none { it["action"] == "search" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("город теней", server.events.single()["query"])
    }
}
