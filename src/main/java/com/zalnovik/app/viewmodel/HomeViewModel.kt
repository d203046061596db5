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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * State of the home screen: [content] holds every row of the last finished load ([loadAllCategories]);
 * the popular actors follow it.
 */
class HomeViewModel : ViewModel() {
    internal val repository = MovieRepository()
    // Every home request holds one permit, so at most four run at once.
    internal val networkSlots = Semaphore(4)

    internal val _newMovies = MutableStateFlow<List<Movie>>(emptyList())
    internal val _newEpisodes = MutableStateFlow<List<NewEpisode>>(emptyList())
    internal val _movieCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _serialCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _cartoonCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _animeCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _animeSerialCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _tvShowCategory = MutableStateFlow<List<Movie>>(emptyList())
    internal val _popularMovies = MutableStateFlow<List<Movie>>(emptyList())
    internal val _homeBanners = MutableStateFlow<List<HomeBanner>>(emptyList())
    internal val _popularTokens = MutableStateFlow<List<String>>(emptyList())
    internal val _popularActors = MutableStateFlow<List<Actor>>(emptyList())
    val popularActors: StateFlow<List<Actor>> = _popularActors.asStateFlow()
    internal val _content = MutableStateFlow(HomeContent())
    val content: StateFlow<HomeContent> = _content.asStateFlow()
    internal val _sectionErrors = MutableStateFlow<Map<String, String>>(emptyMap())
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
            val launchScope = this
            supervisorScope { LoadAllCategoriesBlock(this@HomeViewModel, generation, launchScope, started)(this) }
            LoadPopularActorsBlock(this@HomeViewModel)()
        }
    }

    /** One section through [LoadAllCategoriesBlock.runSection], checked against [loadingScope]. */
    internal suspend fun <T> loadUiSection(
        generation: Long,
        loadingScope: CoroutineScope,
        key: String,
        target: MutableStateFlow<List<T>>,
        load: suspend () -> List<T>,
    ) = LoadAllCategoriesBlock.runSection(this, loadingScope, generation, loadingScope, key, target, load)

    /** The detail already requested for [token] in this load, else a new request. */
    internal suspend fun awaitDetail(
        deferreds: MutableMap<String, Deferred<MovieDetail?>>,
        loadingScope: CoroutineScope,
        generation: Long,
        token: String,
    ): MovieDetail? = LoadAllCategoriesBlock.detail(deferreds, loadingScope, this, loadingScope, generation, token)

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

    internal fun toMovie(detail: MovieDetail): Movie = detail.toPopularMovie()

}

/** The list entry of a film, as the home rows, the popular list and the film page's history and favourites keep it. */
internal fun MovieDetail.toPopularMovie(): Movie = Movie(
    id = id,
    token = token,
    name = name,
    originalName = originalName,
    year = year,
    poster = poster,
    ratingKp = ratingKp,
    ratingImdb = ratingImdb,
    ratingTmdb = ratingTmdb,
    description = description,
    heroVideoMp4 = heroVideoMp4,
    trailerUrl = trailerUrl,
    categorySlug = categorySlug,
    categoryName = categoryName
)

internal fun timing(started: Long, label: String) {
    Log.d("HomeViewModel", "$label in ${System.currentTimeMillis() - started} ms")
}

/** Stops a section whose load was replaced by a newer one or whose scope has ended. */
internal fun checkCurrent(scope: CoroutineScope, generation: Long, model: HomeViewModel) {
    if (!scope.isActive || generation != model.loadGeneration) throw CancellationException("home load $generation is stale")
}
