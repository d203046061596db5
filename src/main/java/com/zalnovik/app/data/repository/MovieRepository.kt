/*
 * Wraps the movie API for screens: catalog pages, search, details, genres, countries, new
 * episodes, popular titles, similar titles and actor data. Catalog, search and popular responses
 * feed an in-memory token index. Posters from movie details go into a second per-token map. Both
 * are read to fill missing posters in an actor's filmography. Caches live in companion maps keyed
 * by the API instance, so repositories built on the same API share them. Most calls turn any
 * non-cancellation failure into an empty list or null and rethrow cancellation; getCatalogPage and
 * the methods built on it let failures through.
 */
package com.zalnovik.app.data.repository

import android.util.Log

import com.zalnovik.app.data.api.MovieApiService
import com.zalnovik.app.data.api.MoviesResponse
import com.zalnovik.app.data.api.RetrofitClient
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.ActorFilmography
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieCast
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.model.SearchResponse
import com.zalnovik.app.homepreview.HomePreviewSync
import com.zalnovik.app.utils.RatingsManager

import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The two callbacks run only on unfiltered first-page catalog loads and on the 7-day, 50-item
 * episode load; by default they forward to HomePreviewSync.
 */
class MovieRepository internal constructor(
    private val api: MovieApiService,
    private val similarCache: SimilarMoviesCache,
    private val onCatalogUpdated: (List<Movie>) -> Unit = HomePreviewSync::catalogUpdated,
    private val onEpisodesUpdated: (List<NewEpisode>) -> Unit = HomePreviewSync::episodesUpdated
) {
    /**
     * Uses the companion's single similar-movies cache, so every repository made with this
     * constructor shares it.
     */
    constructor() : this(RetrofitClient.getInstance(), sharedSimilarCache)

    // Кэши общие для репозиториев с одним и тем же API; при появлении новых клиентов старые сбрасываются.
    private val actorData = synchronized(sharedActorData) {
        // The maps compare keys by identity, not equals. When four APIs are already stored and
        // this one is new, all four entries are dropped; the fifth distinct API therefore starts
        // from an empty map.
        if (sharedActorData.size >= 4 && !sharedActorData.containsKey(api)) sharedActorData.clear()
        sharedActorData.getOrPut(api) { ActorDataCache() }
    }

    // Локальный индекс фильмов, уже полученных от API; по нему добираются постеры фильмографии.
    private val actorCatalog = synchronized(sharedActorCatalogs) {
        // Same four-entry rule as above. The map is shared between repositories, so every read and
        // write below locks on the map itself.
        if (sharedActorCatalogs.size >= 4 && !sharedActorCatalogs.containsKey(api)) sharedActorCatalogs.clear()
        sharedActorCatalogs.getOrPut(api) { linkedMapOf() }
    }
    // Постеры из деталей фильма по токену.
    internal val actorPosterCache = synchronized(sharedActorPosters) {
        if (sharedActorPosters.size >= 4 && !sharedActorPosters.containsKey(api)) sharedActorPosters.clear()
        sharedActorPosters.getOrPut(api) { linkedMapOf() }
    }

    /**
     * Any failure other than cancellation gives null rather than an exception.
     */
    suspend fun getMovieCast(token: String): MovieCast? = actorsOrNull { api.getMovieCast(token) }
    /**
     * Reads the cache only and never calls the network. Keys use the prefixes actor:, films: and
     * posters:.
     */
    fun getCachedActor(id: String): Actor? = actorData.peek("actor:$id")
    /**
     * Prefers the poster-enriched page over the raw one when both are cached.
     */
    fun getCachedActorFilmography(id: String, page: Int): ActorFilmography? =
        actorData.peek("posters:$id:$page")
            ?: actorData.peek("films:$id:$page")

    /**
     * Unlike getMovieCast, API errors are not caught in this method.
     */
    suspend fun getActor(id: String): Actor = actorData.get("actor:$id") {
        api.getActor(id)
    }

    suspend fun getActorFilmography(id: String, page: Int): ActorFilmography =
        actorData.get("films:$id:$page") {
            // Pages are always requested with 20 items.
            val filmography = api.getActorFilmography(id, page, 20)
            // If the server answers with a different page, the loader throws instead of returning
            // that data for this page's key.
            check(filmography.page == page)
            filmography
        }

    /**
     * onUpdate may fire several times: once with the cached or raw page, again as posters are
     * found, and once with the final result. If an enriched page is already cached, it fires only
     * once.
     */
    suspend fun loadActorFilmography(
        id: String,
        page: Int,
        onUpdate: (ActorFilmography) -> Unit
    ) {
        actorData.peek<ActorFilmography>("posters:$id:$page")?.let {
            onUpdate(it)
            return
        }
        val raw = getActorFilmography(id, page)
        // Another caller may have stored the enriched page while the raw one was loading, so the
        // cache is checked again first.
        onUpdate(getCachedActorFilmography(id, page) ?: raw)
        val enriched = actorData.get("posters:$id:$page") {
            // The actor name comes only from the cache. If the actor was never loaded, the name is
            // empty and the search step drops it as a blank term.
            val actorName = getCachedActor(id)?.name.orEmpty()
            val films = resolveActorPosters(raw.data, actorName) { onUpdate(raw.copy(data = it)) }
            raw.copy(data = films)
        }
        onUpdate(enriched)
    }

    /**
     * LinkedHashMap keeps first-insertion order, and putting a token again does not move it.
     * Eviction therefore removes the earliest-added tokens. For example, with 1000 entries, adding
     * 20 new tokens evicts the 20 oldest.
     */
    private fun rememberCatalog(items: List<Movie>) {
        synchronized(actorCatalog) {
            items.forEach { actorCatalog[it.token] = it }
            while (actorCatalog.size > 1000) {
                actorCatalog.remove(actorCatalog.keys.first())
            }
        }
    }

    // Сначала постеры из локального каталога, затем поиск по имени актёра и названиям фильмов,
    // пока у всех фильмов не появятся постеры.
    suspend fun resolveActorPosters(
        films: List<ActorFilm>,
        actorName: String,
        onUpdate: (List<ActorFilm>) -> Unit = {}
    ): List<ActorFilm> {
        var current = resolveFilmPosters(films)
        onUpdate(current)
        // Search terms are the actor name, then each title cut at the first colon. Blanks and
        // duplicates are removed and at most three terms are kept. For example, an empty name with
        // films "Alien: Covenant" and "Alien" yields the single term "Alien".
        val terms = (listOf(actorName) + films.map { it.name.substringBefore(":").trim() })
            .filter { it.isNotBlank() }
            .distinct()
            .take(3)
        for (term in terms) {
            // Stops searching once every film has a poster.
            if (current.none { it.poster.isNullOrBlank() }) break
            currentCoroutineContext().ensureActive()
            // A failed search only skips this term. Any results found are added to the catalog
            // before the posters are resolved again.
            actorsOrNull { searchMovies(term) }?.let { rememberCatalog(it.data) }
            // Resolves again from the input films, so posters now come from the enlarged catalog.
            current = resolveFilmPosters(films)
            onUpdate(current)
        }
        return coroutineScope {
            // A last pass over the current list also picks up posters that getMovieDetail cached
            // while the searches ran.
            current = resolveFilmPosters(current)
            onUpdate(current)
            current
        }
    }

    /**
     * Poster priority: the film's own poster, then the catalog entry by token, then any catalog
     * movie with the same id (a linear scan), then the detail-poster cache. A blank result becomes
     * null. The nested lock order is catalog, then posters.
     */
    private fun resolveFilmPosters(films: List<ActorFilm>) = synchronized(actorCatalog) {
        films.map { film ->
            val movie = actorCatalog[film.token] ?: actorCatalog.values.firstOrNull {
                it.id == film.movieId
            }
            film.copy(poster = film.poster.orEmpty().ifBlank {
                movie?.poster.orEmpty().ifBlank {
                    synchronized(actorPosterCache) { actorPosterCache[film.token].orEmpty() }
                }
            }.ifBlank { null })
        }
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. Other Exceptions become
     * null. Throwables that are not Exceptions pass through.
     */
    private suspend fun <T> actorsOrNull(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    // Чтение похожих фильмов из кэша без сети.
    fun getCachedSimilarMovies(
        genre: String?,
        currentName: String,
        excludeToken: String,
        limit: Int = 10
    ): List<Movie>? = similarCache.get(
        SimilarMoviesKey(excludeToken, currentName, genre, limit)
    )
    
    /**
     * Only the unfiltered first page notifies the home preview. A failure returns an empty list,
     * which callers cannot tell apart from an empty category.
     */
    suspend fun getMoviesByCategory(category: String? = null, page: Int = 1): List<Movie> {
        return try {
            val response = api.getMoviesByCategory(page, 20, category)
            if (response.success) {
                if (category == null && page == 1) onCatalogUpdated(response.data)
                rememberCatalog(response.data)
                response.data
            } else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace(); emptyList()
        }
    }
    
    /**
     * Converts getCatalogPage's failures into an empty list.
     */
    suspend fun getMoviesWithFilters(filters: FilterParams, page: Int = 1): List<Movie> {
        return try {
            getCatalogPage(filters, page).data
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }

    /**
     * Throws IllegalStateException when the response is not successful. Network errors are not
     * caught here.
     */
    suspend fun getCatalogPage(filters: FilterParams, page: Int = 1, limit: Int = 20): MoviesResponse {
        val response = api.getMoviesWithFilters(
            page = page, limit = limit, category = filters.category, yearFrom = filters.yearFrom, yearTo = filters.yearTo,
            ratingKpFrom = filters.ratingKpFrom, ratingKpTo = filters.ratingKpTo, ratingImdbFrom = filters.ratingImdbFrom,
            ratingImdbTo = filters.ratingImdbTo, age = filters.age, translation = filters.translation,
            quality = filters.quality, country = filters.country, genre = filters.genre,
            order = filters.order, orderDir = filters.orderDir
        )
        if (!response.success) error("Не удалось загрузить каталог")
        // The home preview is notified only for page 1 when the filters equal a default
        // FilterParams().
        if (page == 1 && filters == FilterParams()) onCatalogUpdated(response.data)
        rememberCatalog(response.data)
        return response
    }

    // Сообщает годы выпуска в категории по убыванию, по одному запросу на год.
    suspend fun getCategoryYears(base: FilterParams, onYear: (Int) -> Unit) {
        // Each step asks for a single title sorted by year, newest first, at or below before. For
        // example, if the newest title is from 1995, onYear(1995) runs and the next query uses
        // yearTo 1994; if that returns 1993, onYear(1993) runs next.
        var before: Int? = null
        while (true) {
            val sample = getCatalogPage(
                base.copy(yearFrom = 1, yearTo = before, order = "year", orderDir = "desc"),
                page = 1,
                limit = 1
            )
            // Ends on an empty page or a missing or non-positive year. Failures from
            // getCatalogPage propagate to the caller.
            val year = sample.data.firstOrNull()?.year?.takeIf { it > 0 } ?: return
            // Guards against a server that ignores yearTo; otherwise the loop would report the
            // same year forever.
            if (before != null && year > before) return
            onYear(year)
            // Nothing can lie below year 1, since yearFrom is fixed at 1.
            if (year <= 1) return
            before = year - 1
        }
    }

    /**
     * Asks for one item only. A null genre removes the genre filter from base, and failures
     * propagate.
     */
    suspend fun categoryHasGenre(base: FilterParams, genre: String?): Boolean =
        getCatalogPage(base.copy(genre = genre), page = 1, limit = 1).data.isNotEmpty()
    /**
     * An empty list on failure looks the same as having no genres.
     */
    suspend fun getGenres(): List<String> {
        return try { api.getGenres() } catch (e: CancellationException) { throw e } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }
    
    suspend fun getCountries(): List<String> {
        return try { api.getCountries() } catch (e: CancellationException) { throw e } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }
    
    /**
     * Results are added to the catalog index. A failure returns an empty, unsuccessful response.
     */
    suspend fun searchMovies(query: String, page: Int = 1): SearchResponse {
        return try {
            api.searchMovies(query = query, page = page, limit = 20).also { rememberCatalog(it.data) }
        } catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) { e.printStackTrace(); SearchResponse(emptyList(), 0, false) }
    }
    
    /**
     * The poster is cached only when the response has the requested token and a non-blank poster.
     * The map is capped at 1000 entries, with the oldest evicted first. resolveFilmPosters uses it
     * as its last fallback.
     */
    suspend fun getMovieDetail(token: String): MovieDetail? {
        return try {
            api.getMovieDetail(token = token).also {
                val poster = it.poster?.takeIf { value -> it.token == token && value.isNotBlank() }
                if (poster != null) {
                    synchronized(actorPosterCache) {
                        actorPosterCache[token] = poster
                        while (actorPosterCache.size > 1000) actorPosterCache.remove(actorPosterCache.keys.first())
                    }
                }
            }
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) { e.printStackTrace(); null }
    }
    
    // Removes the current profile's rating of the title (the ratings API keys it by token, so mediaId
    // is not sent); throws when nothing was removed, so the caller keeps the card.
    suspend fun deleteRating(token: String, mediaId: Int) {
        checkNotNull(RatingsManager.removeRating(token)) { "rating of $token ($mediaId) not removed" }
    }

    /**
     * Only days 7 with limit 50 pushes the list to the callback. The default 2 and 10 calls
     * HomePreviewSync.refreshEpisodes directly, whatever callback was injected. Other pairs notify
     * nothing.
     */
    suspend fun getNewEpisodes(days: Int = 2, limit: Int = 10): List<NewEpisode> {
        return try {
            api.getNewEpisodes(days = days, limit = limit).also {
                if (days == 7 && limit == 50) onEpisodesUpdated(it)
                else if (days == 2 && limit == 10) HomePreviewSync.refreshEpisodes()
            }
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) { e.printStackTrace(); emptyList() }
    }
    
    /**
     * Получить похожие фильмы.
     * Ищет сначала по частичному совпадению названия, затем по жанру.
     * Исключаем текущий фильм из результатов.
     */
    suspend fun getSimilarMovies(
        genre: String?,
        currentName: String,
        excludeToken: String,
        limit: Int = 10
    ): List<Movie> {
        // The key combines all four arguments, so changing limit or genre creates a separate cache
        // entry.
        val cacheKey = SimilarMoviesKey(excludeToken, currentName, genre, limit)
        // Быстрый путь: если такой результат уже считался — вернуть из кэша без сети.
        similarCache.get(cacheKey)?.let { return it }
        // Set on any search or genre failure, so partial results are returned but never cached.
        var networkFailed = false
        return try {
            Log.d("MovieRepository", "========== getSimilarMovies ==========")
            Log.d("MovieRepository", "Название: $currentName, Жанр: $genre")
            
            val allResults = mutableListOf<Movie>()
            
            // 1. Пробуем искать по словам из названия текущего фильма
            val words = currentName.split(" ")
            // For "Star Wars Episode" the queries are "Star Wars", "Star" and the full name. A
            // two-word name gives the first word and the full name. A one-word name gives only the
            // full name.
            val searchQueries = mutableListOf<String>()
            
            // Добавляем первые 2 слова как запрос
            if (words.size > 2) {
                searchQueries.add(words.take(2).joinToString(" "))
            }
            
            // Добавляем первое слово
            if (words.size > 1) {
                searchQueries.add(words.first())
            }
            
            // Добавляем полное название
            searchQueries.add(currentName)
            
            // Убираем дубликаты
            val uniqueQueries = searchQueries.distinct()
            
            for (query in uniqueQueries) {
                currentCoroutineContext().ensureActive()
                // Queries of two characters or fewer are skipped, but the candidate-count check
                // below still runs for them.
                if (query.length > 2) {
                    val response = try {
                        // A failed query counts as empty, and the remaining queries still run.
                        api.searchMovies(query = query, page = 1, limit = 20)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        networkFailed = true
                        SearchResponse(emptyList(), 0, false)
                    }
                    allResults.addAll(response.data)
                    Log.d("MovieRepository", "По '$query' найдено: ${response.data.size}")
                }
                // Если уже достаточно уникальных кандидатов, не делаем лишних запросов.
                if (allResults.distinctBy { it.token }.count { it.token != excludeToken } >= limit) {
                    break
                }
            }
            // Stops a cancelled call before the genre request is made.
            currentCoroutineContext().ensureActive()
            
            // Убираем дубликаты по токену и исключаем текущий фильм
            var uniqueResults = allResults
                .distinctBy { it.token }
                .filter { it.token != excludeToken }
            
            // 2. Если мало результатов, добираем по жанру
            if (uniqueResults.size < limit && !genre.isNullOrEmpty()) {
                Log.d("MovieRepository", "Мало похожих по названию (${uniqueResults.size}), добираем по жанру: $genre")

                val genreResults = try {
                    // The genre page holds at most 20 items, so a larger limit may not be filled.
                    val response = api.getMoviesWithFilters(page = 1, limit = 20, genre = genre)
                    if (!response.success) networkFailed = true
                    if (response.success) response.data else emptyList()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    networkFailed = true
                    emptyList()
                }
                
                val existingTokens = uniqueResults.map { it.token }.toSet()
                // For example, with limit 10 and 4 title matches, at most 6 genre titles are
                // taken.
                val filteredByGenre = genreResults
                    .filter { it.token != excludeToken && it.token !in existingTokens }
                    .take(limit - uniqueResults.size)
                
                // Genre titles are appended after the title matches, so the title matches come
                // first in the final order.
                allResults.addAll(filteredByGenre)
                Log.d("MovieRepository", "По жанру добавлено: ${filteredByGenre.size}")
            }
            
            // 3. Финальная обработка
            uniqueResults = allResults
                .distinctBy { it.token }
                .filter { it.token != excludeToken }
                .take(limit)
            
            // The final take(limit) is needed because three searches can return up to 60 title
            // matches.
            Log.d("MovieRepository", "Итого похожих фильмов: ${uniqueResults.size}")
            uniqueResults.forEach { 
                Log.d("MovieRepository", "  - ${it.name}")
            }
            // Checked before caching so a cancelled call never stores its result.
            currentCoroutineContext().ensureActive()
            // При ошибке поиска или жанра результат не кэшируем.
            if (!networkFailed) similarCache.put(cacheKey, uniqueResults)
            uniqueResults
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MovieRepository", "Ошибка: ${e.message}")
            emptyList()
        }
    }
    suspend fun getPopularMovies(limit: Int = 20, minViews: Int = 100): List<Movie> {
        return try {
            val response = api.getPopularMovies(limit = limit, minViews = minViews)
            // Successful results are added to the catalog index. A failure gives an empty list.
            if (response.success) { rememberCatalog(response.data); response.data } else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }

    /**
     * These maps are process-wide and outlive any single repository.
     */
    companion object {
        private val sharedActorData = IdentityHashMap<MovieApiService, ActorDataCache>()
        private val sharedSimilarCache = SimilarMoviesCache()
        private val sharedActorCatalogs = IdentityHashMap<MovieApiService, LinkedHashMap<String, Movie>>()
        private val sharedActorPosters = IdentityHashMap<MovieApiService, LinkedHashMap<String, String>>()
    }
}
