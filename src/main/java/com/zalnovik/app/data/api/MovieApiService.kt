/*
 * Declares the catalog calls as a Retrofit interface. Each suspend method turns its arguments into
 * query parameters of a GET on a PHP endpoint, and the JSON reply is converted into the declared
 * return type. Retrofit supplies the implementation once a client with a base URL and a converter
 * creates it.
 */
package com.zalnovik.app.data.api

import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilmography
import com.zalnovik.app.data.model.MovieCast
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.model.SearchResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Catalog API of the current domain; every call is a GET on `api/<name>.php` with query parameters.
 */
interface MovieApiService {
    /**
     * The limit defaults to 20. A null category leaves that parameter out of the query string.
     */
    @GET("api/movies.php")
    suspend fun getMoviesByCategory(
        @Query("page") page: Int,
        @Query("limit") limit: Int = 20,
        @Query("category") category: String? = null
    ): MoviesResponse

    /**
     * Same endpoint as getMoviesByCategory, but with the full filter set. Every filter defaults to
     * null and Retrofit omits null parameters, so getMoviesWithFilters(page = 1) sends the same
     * query as getMoviesByCategory(1): page=1&limit=20.
     */
    @GET("api/movies.php")
    suspend fun getMoviesWithFilters(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("category") category: String? = null,
        @Query("year_from") yearFrom: Int? = null,
        @Query("year_to") yearTo: Int? = null,
        @Query("rating_kp_from") ratingKpFrom: Int? = null,
        @Query("rating_kp_to") ratingKpTo: Int? = null,
        @Query("rating_imdb_from") ratingImdbFrom: Int? = null,
        @Query("rating_imdb_to") ratingImdbTo: Int? = null,
        @Query("age") age: Int? = null,
        @Query("translation") translation: Int? = null,
        @Query("quality") quality: String? = null,
        @Query("country") country: String? = null,
        @Query("genre") genre: String? = null,
        @Query("order") order: String? = null,
        @Query("order_dir") orderDir: String? = null
    ): MoviesResponse

    /**
     * The reply is a bare JSON array of names, not a MoviesResponse.
     */
    @GET("api/genres.php")
    suspend fun getGenres(): List<String>

    @GET("api/countries.php")
    suspend fun getCountries(): List<String>

    /**
     * Replies with a SearchResponse rather than a MoviesResponse. Page and limit default to 1 and
     * 20.
     */
    @GET("api/search.php")
    suspend fun searchMovies(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): SearchResponse

    @GET("api/movie.php")
    suspend fun getMovieDetail(@Query("token") token: String): MovieDetail

    /**
     * Neither parameter has a default, so every caller must pass both. The reply is a bare JSON
     * array.
     */
    @GET("api/new-episodes.php")
    suspend fun getNewEpisodes(
        @Query("days") days: Int,
        @Query("limit") limit: Int
    ): List<NewEpisode>

    /**
     * Both parameters have defaults: 20 items, with min_views 100.
     */
    @GET("api/popular.php")
    suspend fun getPopularMovies(
        @Query("limit") limit: Int = 20,
        @Query("min_views") minViews: Int = 100
    ): MoviesResponse

    @GET("api/actor.php")
    suspend fun getActor(@Query("id") id: String): Actor

    /**
     * Paged like the catalog lists, but keyed by the actor's string id.
     */
    @GET("api/actor-films.php")
    suspend fun getActorFilmography(
        @Query("id") id: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 20
    ): ActorFilmography

    @GET("api/cast.php")
    suspend fun getMovieCast(@Query("token") token: String): MovieCast

    /**
     * The domain field of the reply may be null.
     */
    @GET("api/colaps-domain.php")
    suspend fun getColapsDomain(): ColapsDomainResponse
}
