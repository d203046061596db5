package com.zalnovik.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.AppConfig
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.repository.MovieRepository
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * State of the home screen: one flow per row, filled section by section by [loadAllCategories].
 */
class HomeViewModel : ViewModel() {
    internal val repository = MovieRepository()
    // Every home request holds one permit, so at most four run at once.
    internal val networkSlots = Semaphore(4)

    internal val _newMovies = MutableStateFlow<List<Movie>>(emptyList())
    val newMovies: StateFlow<List<Movie>> = _newMovies.asStateFlow()
    internal val _newEpisodes = MutableStateFlow<List<NewEpisode>>(emptyList())
    val newEpisodes: StateFlow<List<NewEpisode>> = _newEpisodes.asStateFlow()
    internal val _movieCategory = MutableStateFlow<List<Movie>>(emptyList())
    val movieCategory: StateFlow<List<Movie>> = _movieCategory.asStateFlow()
    internal val _serialCategory = MutableStateFlow<List<Movie>>(emptyList())
    val serialCategory: StateFlow<List<Movie>> = _serialCategory.asStateFlow()
    internal val _cartoonCategory = MutableStateFlow<List<Movie>>(emptyList())
    val cartoonCategory: StateFlow<List<Movie>> = _cartoonCategory.asStateFlow()
    internal val _animeCategory = MutableStateFlow<List<Movie>>(emptyList())
    val animeCategory: StateFlow<List<Movie>> = _animeCategory.asStateFlow()
    internal val _animeSerialCategory = MutableStateFlow<List<Movie>>(emptyList())
    val animeSerialCategory: StateFlow<List<Movie>> = _animeSerialCategory.asStateFlow()
    internal val _tvShowCategory = MutableStateFlow<List<Movie>>(emptyList())
    val tvShowCategory: StateFlow<List<Movie>> = _tvShowCategory.asStateFlow()
    internal val _popularMovies = MutableStateFlow<List<Movie>>(emptyList())
    val popularMovies: StateFlow<List<Movie>> = _popularMovies.asStateFlow()
    internal val _homeBanners = MutableStateFlow<List<HomeBanner>>(emptyList())
    val homeBanners: StateFlow<List<HomeBanner>> = _homeBanners.asStateFlow()
    internal val _popularTokens = MutableStateFlow<List<String>>(emptyList())
    internal val _popularActors = MutableStateFlow<List<Actor>>(emptyList())
    val popularActors: StateFlow<List<Actor>> = _popularActors.asStateFlow()
    internal val _content = MutableStateFlow(HomeContent())
    internal val _sectionErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val sectionErrors: StateFlow<Map<String, String>> = _sectionErrors.asStateFlow()
    internal val _completedSections = MutableStateFlow<Set<String>>(emptySet())
    val completedSections: StateFlow<Set<String>> = _completedSections.asStateFlow()

    // Raised by each load; a section whose generation is no longer current publishes nothing.
    @Volatile internal var loadGeneration = 0L
    // Replace the default banner and top requests when set.
    internal var bannerRequest: (suspend () -> List<HomeBannerApiItem>)? = null
    internal var topRequest: (suspend () -> List<String>)? = null

    init {
        loadAllCategories()
    }

    fun loadAllCategories() {
        val generation = ++loadGeneration
        _sectionErrors.value = emptyMap()
        _completedSections.value = emptySet()
        viewModelScope.launch(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            supervisorScope {
                // One detail request per token, shared by the top row and the banners.
                val details = java.util.concurrent.ConcurrentHashMap<String, Deferred<MovieDetail?>>()
                joinAll(
                    launch { loadUiSection(generation, this, "new", _newMovies) { AllCategoryMoviesFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "episodes", _newEpisodes) { NewEpisodesFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "movies", _movieCategory) { MovieCategoryFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "serials", _serialCategory) { SerialsMoviesFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "cartoons", _cartoonCategory) { CartoonsMoviesFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "anime", _animeCategory) { AnimeMoviesFetch(this@HomeViewModel)() } },
                    launch { loadUiSection(generation, this, "animeSerials", _animeSerialCategory) { AnimeSerialsFetcher(this@HomeViewModel).fetch() } },
                    launch { loadUiSection(generation, this, "tvShows", _tvShowCategory) { TvShowsFetcher(this@HomeViewModel).fetch() } },
                    launch {
                        val scope = this
                        loadUiSection(generation, scope, "top", _popularMovies) {
                            val tokens = networkSlots.withPermit { topRequest?.invoke() ?: fetchZalnoVikPopularTokens() }
                            checkCurrent(scope, generation, this@HomeViewModel)
                            _popularTokens.value = tokens
                            tokens.take(10)
                                .map { token -> scope.async { awaitDetail(details, scope, generation, token)?.let { toMovie(it) } } }
                                .awaitAll()
                                .filterNotNull()
                        }
                        timing(started, "top ready")
                    },
                    launch { loadBanners(this, details, this, this, generation, started) },
                )
                checkCurrent(this, generation, this@HomeViewModel)
                _content.value = HomeContent(
                    newMovies = _newMovies.value,
                    newEpisodes = _newEpisodes.value,
                    movieCategory = _movieCategory.value,
                    serialCategory = _serialCategory.value,
                    cartoonCategory = _cartoonCategory.value,
                    animeCategory = _animeCategory.value,
                    animeSerialCategory = _animeSerialCategory.value,
                    tvShowCategory = _tvShowCategory.value,
                    popularMovies = _popularMovies.value,
                    homeBanners = _homeBanners.value,
                    popularTokens = _popularTokens.value,
                )
                LoadPopularActorsBlock(this@HomeViewModel)()
            }
        }
    }

    /**
     * Runs one section: its result goes to [target]; a failure or an empty result is recorded in
     * `_sectionErrors`; the key joins `_completedSections` whatever the outcome, while the load is
     * current.
     */
    internal suspend fun <T> loadUiSection(
        generation: Long,
        loadingScope: CoroutineScope,
        key: String,
        target: MutableStateFlow<List<T>>,
        load: suspend () -> List<T>,
    ) {
        try {
            val value = load()
            checkCurrent(loadingScope, generation, this)
            target.value = value
            if (value.isEmpty()) {
                _sectionErrors.value = _sectionErrors.value + (key to "Нет данных или запрос завершился ошибкой")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            checkCurrent(loadingScope, generation, this)
            _sectionErrors.value = _sectionErrors.value + (key to "Ошибка загрузки секции")
        } finally {
            if (loadingScope.isActive && generation == loadGeneration) {
                _completedSections.value = _completedSections.value + key
            }
        }
    }

    /** The detail already requested for [token] in this load, else a new request. */
    internal suspend fun awaitDetail(
        deferreds: Map<String, Deferred<MovieDetail?>>,
        loadingScope: CoroutineScope,
        generation: Long,
        token: String,
    ): MovieDetail? {
        val shared = deferreds as? MutableMap<String, Deferred<MovieDetail?>>
        val deferred = shared?.getOrPut(token) { loadingScope.async { DetailLoader(this@HomeViewModel, token, loadingScope, generation)() } }
        return deferred?.await() ?: DetailLoader(this, token, loadingScope, generation)()
    }

    /**
     * Banner rows from `api/banners.php` on the current domain: `{"success": true, "data": [{"id",
     * "movie_token", "title", "video_url", "landscape_image_url", "portrait_image_url",
     * "movie_poster", "position"}]}`, ordered by position, then id.
     */
    internal fun fetchHomeBannerApiItems(): List<HomeBannerApiItem> {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("${AppConfig.currentDomain}/api/banners.php").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("Banners API HTTP $code")
            val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (!root.optBoolean("success", false)) throw IllegalStateException("Banners API success=false")
            val items = root.optJSONArray("data") ?: return emptyList()
            (0 until items.length()).mapNotNull { i ->
                val o = items.optJSONObject(i) ?: return@mapNotNull null
                val token = o.optString("movie_token", "").trim()
                if (token.isBlank()) return@mapNotNull null
                fun text(name: String) = o.optString(name, "").trim().takeIf { it.isNotEmpty() && !o.isNull(name) }
                HomeBannerApiItem(
                    id = o.optLong("id"),
                    movieToken = token,
                    title = text("title"),
                    videoUrl = text("video_url"),
                    landscapeImageUrl = text("landscape_image_url"),
                    portraitImageUrl = text("portrait_image_url"),
                    moviePoster = text("movie_poster"),
                    position = o.optInt("position"),
                )
            }.sortedWith(HomeBannerThenIdComparator(HomeBannerPositionComparator()))
        } finally {
            conn?.disconnect()
        }
    }

    /** Absolute URL: "//host/x" takes https, "/x" the current domain; blank is null. */
    internal fun normalizeImageUrl(url: String?): String? {
        val value = url?.trim().orEmpty()
        return when {
            value.isEmpty() -> null
            value.startsWith("//") -> "https:$value"
            value.startsWith("/") -> "${AppConfig.currentDomain}$value"
            else -> value
        }
    }

    internal fun normalizeMp4Url(url: String?): String? = normalizeImageUrl(url)

    internal fun toMovie(detail: MovieDetail): Movie = Movie(
        id = detail.id,
        token = detail.token,
        name = detail.name,
        originalName = detail.originalName,
        year = detail.year,
        poster = detail.poster,
        ratingKp = detail.ratingKp,
        ratingImdb = detail.ratingImdb,
        ratingTmdb = detail.ratingTmdb,
        description = detail.description,
        heroVideoMp4 = detail.heroVideoMp4,
        trailerUrl = detail.trailerUrl,
        categorySlug = detail.categorySlug,
        categoryName = detail.categoryName,
    )

    internal fun timing(started: Long, label: String) {
        Log.d("HomeViewModel", "$label in ${System.currentTimeMillis() - started} ms")
    }
}

/** Stops a section whose load was replaced by a newer one or whose scope has ended. */
internal fun checkCurrent(scope: CoroutineScope, generation: Long, model: HomeViewModel) {
    if (!scope.isActive || generation != model.loadGeneration) throw CancellationException("home load $generation is stale")
}
