/*
 * Tests MovieRepository against a CatalogServer that @Before connects and @After stops for each
 * test. The repository is lazy, so it is first built inside a test, after the server has been
 * found. Suspend calls run under runBlocking, and results are compared as token lists in the
 * server's order. The final test instead polls the server's recorded events.
 */
package com.zalnovik.app.data

import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.data.repository.resolvePostersConcurrently
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.connectToStandInBackend
import com.zalnovik.app.utils.StatsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Catalogue calls through MovieRepository once checkDomainConnection() has found the server,
// and a stats event sent to that server.
@RunWith(RobolectricTestRunner::class)
class CatalogApiTest {
    private lateinit var server: CatalogServer

    @Before fun start() { server = connectToStandInBackend() }
    @After fun stop() = server.stop()

    private val repo by lazy { MovieRepository() }

    /**
     * Both pages use size 5. Page 2 holds exactly two films and has_more turns false, so it is the
     * last, short page.
     */
    @Test fun categoryPagesFollowEachOther() = runBlocking {
        val first = repo.getCatalogPage(FilterParams("movie"), 1, 5)
        val second = repo.getCatalogPage(FilterParams("movie"), 2, 5)
        assertEquals(listOf("poslednii-reis", "kot-i-mayak"), first.data.take(2).map { it.token })
        assertTrue(first.has_more)
        assertEquals(listOf("ulybka-fortuny", "lesnye-druzya"), second.data.map { it.token })
        assertFalse(second.has_more)
    }

    /**
     * Genre and yearFrom apply together, and only one film meets both.
     */
    @Test fun filtersNarrowTheCatalogue() = runBlocking {
        val page = repo.getMoviesWithFilters(FilterParams("movie", genre = "мультфильм", yearFrom = 2019))
        assertEquals(listOf("kot-i-mayak"), page.map { it.token })
    }

    /**
     * total counts the matches, so it agrees with the single result.
     */
    @Test fun searchFindsByName() = runBlocking {
        val result = repo.searchMovies("город")
        assertEquals(listOf("gorod-teney"), result.data.map { it.token })
        assertEquals(1, result.total)
    }

    /**
     * Seasons keep the server's order: four episodes, then three.
     */
    @Test fun detailCarriesSeasonsAndPlayer() = runBlocking {
        val detail = repo.getMovieDetail("gorod-teney")!!
        assertEquals(listOf(4, 3), detail.seasons!!.map { it.episodes!!.size })
        assertEquals("Сериалы", detail.categoryName)
        assertTrue(detail.genre!!.contains("детектив"))
        assertTrue(detail.iframe!!.isNotBlank())
    }

    /**
     * The same "tmdb-101" id serves both the actor lookup and the filmography, whose first page
     * lists four films in this order.
     */
    @Test fun actorWithFilmography() = runBlocking {
        assertEquals("Анна Ветрова", repo.getActor("tmdb-101").name)
        val films = repo.getActorFilmography("tmdb-101", 1)
        assertEquals(1, films.page)
        assertEquals(listOf("semeinyi-biznes", "gorod-teney", "severnyi-veter", "zvezdnaya-pyl"), films.data.map { it.token })
    }

    /**
     * All 25 films, more than twenty, already have posters, and the trailing lambda does nothing.
     * Equality with the input shows that no film is dropped, reordered or given a new poster.
     */
    @Test fun posterLookupKeepsFilmsPastTheTwentieth() = runBlocking {
        val films = (1..25).map { ActorFilm("film-$it", "Фильм $it", poster = "poster-$it.jpg") }
        assertEquals(films, repo.resolvePostersConcurrently(films) {})
    }

    /**
     * Each series appears once, in the order given, for the arguments 2 and 10.
     */
    @Test fun newEpisodesOfTheLastDays() = runBlocking {
        assertEquals(listOf("gorod-teney", "akademiya-grez"), repo.getNewEpisodes(2, 10).map { it.movieToken })
    }

    /**
     * An unknown token yields null rather than an exception.
     */
    @Test fun unknownTokenIsAnError() = runBlocking {
        assertNull(repo.getMovieDetail("no-such-film"))
    }

    /**
     * The event arrives after a delay, so the loop polls every 50 ms for up to 5 s. single() then
     * also requires that exactly one event was recorded.
     */
    @Test fun searchStatsReachTheServer() {
        StatsManager.trackSearch("город теней", 1)
        val deadline = System.currentTimeMillis() + 5000
        while (server.events.none { it["action"] == "search" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("город теней", server.events.single()["query"])
    }
}
