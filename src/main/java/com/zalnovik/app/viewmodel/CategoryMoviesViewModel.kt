/*
 * Backs a paged movie catalog screen for one category and exposes the list, loading flags, filter
 * options, errors and scroll position as state flows. loadMovies resets state, then either
 * restores a cached result keyed by category, section genre and filters, or launches a first-page
 * fetch. loadMore appends later pages to the same cache entry. A shared generation counter lets
 * both drop late results from superseded requests, while loadMetadata separately fills year, genre
 * and country options for the current base filters.
 */
package com.zalnovik.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CategoryMoviesViewModel(
    private val repository: MovieRepository = MovieRepository()
) : ViewModel() {
    
    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    private val _categoryName = MutableStateFlow("")
    val categoryName: StateFlow<String> = _categoryName.asStateFlow()
    
    private val _availableGenres = MutableStateFlow<List<String>>(emptyList())
    val availableGenres: StateFlow<List<String>> = _availableGenres.asStateFlow()

    private val _availableCountries = MutableStateFlow<List<String>>(emptyList())
    val availableCountries: StateFlow<List<String>> = _availableCountries.asStateFlow()

    private val _currentFilters = MutableStateFlow(FilterParams())
    val currentFilters: StateFlow<FilterParams> = _currentFilters.asStateFlow()

    private val _savedScrollPosition = MutableStateFlow(0)
    val savedScrollPosition: StateFlow<Int> = _savedScrollPosition.asStateFlow()
    
    /**
     * Last page held in _movies; loadMore asks for currentPage + 1 and restores it from the page
     * cache on a cache hit.
     */
    private var currentPage = 1
    private var currentCategorySlug = ""
    private var currentCacheKey = ""
    /**
     * Fixed by the first loadMovies call; it overrides any user-chosen genre in requests and is
     * part of every cache key.
     */
    private var baseGenre: String? = null
    private var initialized = false

    // Bumped on every new load; results of outdated requests are dropped
    private var generation = 0
    /**
     * Kept so a new load can cancel the previous first-page request before starting another.
     */
    private var requestJob: Job? = null
    private var moreJob: Job? = null
    private var metadataJob: Job? = null
    /**
     * String form of the base filters whose options were last requested; equal keys skip a reload.
     */
    private var metadataKey: String? = null
    /**
     * Lets an older, cancelled metadata job's finally block leave the loading flag of a newer job
     * untouched.
     */
    private var metadataGeneration = 0
    
    /**
     * For slug "anime" with no section genre the key is "anime|null|" followed by the filters'
     * string form, so distinct filters need distinct toString output.
     */
    private fun makeCacheKey(categorySlug: String, filters: FilterParams): String {
        return "$categorySlug|$baseGenre|$filters"
    }

    /**
     * One map per stored aspect, all indexed by the same cache key; the shown code never evicts
     * entries.
     */
    private class CategoryCache {
        val movies = linkedMapOf<String, List<Movie>>()
        val positions = linkedMapOf<String, Int>()
        val pages = linkedMapOf<String, Int>()
        val hasMore = linkedMapOf<String, Boolean>()
    }

    /**
     * Slug "new" uses a cache owned by this instance, and every other slug uses the companion
     * cache shared by all instances. The choice follows currentCategorySlug at call time.
     */
    private fun getCache(): CategoryCache {
        return if (currentCategorySlug == "new") {
            newMoviesCache
        } else {
            sharedCache
        }
    }

    private fun getMoviesCache(): MutableMap<String, List<Movie>> {
        return getCache().movies
    }

    private fun getPositionCache(): MutableMap<String, Int> {
        return getCache().positions
    }

    private fun getPageCache(): MutableMap<String, Int> {
        return getCache().pages
    }

    private fun getHasMoreCache(): MutableMap<String, Boolean> {
        return getCache().hasMore
    }

    companion object {
        private val sharedCache = CategoryCache()
    }

    private val newMoviesCache = CategoryCache()

    /**
     * Maps a slug to its screen title; unknown slugs get the default title.
     */
    private fun readableCategoryName(slug: String): String = when (slug) {
        "new" -> "Новинки"
        "popular" -> "Популярные"
        "movie" -> "Фильмы"
        "serial" -> "Сериалы"
        "tv-show" -> "TV-шоу"
        "anime" -> "Аниме"
        "anime-serial" -> "Аниме сериалы"
        else -> "Все фильмы"
    }

    /**
     * "new" and blank slugs send no category; slug "serial" with section genre "drama" yields
     * category "serial", genre "drama".
     */
    private fun baseFilters(): FilterParams {
        val category = currentCategorySlug.takeUnless { it == "new" || it.isBlank() }
        return FilterParams(category = category, genre = baseGenre)
    }

    private val _availableYears = MutableStateFlow<List<Int>>(emptyList())
    val availableYears: StateFlow<List<Int>> = _availableYears.asStateFlow()

    private val _metadataLoading = MutableStateFlow(false)
    val metadataLoading: StateFlow<Boolean> = _metadataLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _metadataError = MutableStateFlow<String?>(null)
    val metadataError: StateFlow<String?> = _metadataError.asStateFlow()

    private fun loadMetadata() {
        val filters = baseFilters()
        // Returns early when options for these base filters were already requested, and never
        // loads options for "popular", so its lists stay as they were.
        if (metadataKey == filters.toString() || currentCategorySlug == "popular") return
        metadataKey = filters.toString()
        metadataJob?.cancel()
        // Cleared first so options from the previous base filters are not shown while the new ones
        // stream in.
        _availableYears.value = emptyList()
        _availableGenres.value = emptyList()
        _availableCountries.value = emptyList()
        _metadataLoading.value = true
        _metadataError.value = null
        val loadMetadataGeneration = ++metadataGeneration
        metadataJob = viewModelScope.launch {
            try {
                // Waits for all three children; an exception in one cancels the others and reaches
                // the generic catch below.
                coroutineScope {
                    launch {
                        _availableCountries.value = repository.getCountries()
                        if (_availableCountries.value.isEmpty()) _metadataError.value = "Не удалось загрузить страны"
                    }
                    launch {
                        // Years arrive through a callback and each is appended, so the list grows
                        // while loading.
                        repository.getCategoryYears(filters) { year -> _availableYears.value = _availableYears.value + year }
                    }
                    launch {
                        val allGenres = repository.getGenres()
                        if (allGenres.isEmpty()) _metadataError.value = "Не удалось загрузить жанры"
                        // A fixed section genre is offered alone, matched ignoring case; otherwise
                        // each genre is checked in turn and appended only when the category
                        // contains it.
                        if (filters.genre != null) {
                            _availableGenres.value = allGenres.filter { it.equals(filters.genre, true) }
                        } else {
                            allGenres.forEach { genre ->
                                if (repository.categoryHasGenre(filters, genre)) _availableGenres.value = _availableGenres.value + genre
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation by a newer load is not reported as an error.
                throw e
            } catch (e: Exception) {
                _metadataError.value = "Не удалось загрузить все значения фильтров"
            } finally {
                if (loadMetadataGeneration == metadataGeneration) _metadataLoading.value = false
            }
        }
    }

    /**
     * Negative indexes become 0; the value is stored under the active key only after a first load
     * has set one.
     */
    fun saveScrollPosition(index: Int) {
        _savedScrollPosition.value = index.coerceAtLeast(0)
        if (currentCacheKey.isNotBlank()) getPositionCache()[currentCacheKey] = _savedScrollPosition.value
    }

    /**
     * Forces a reload and resets this key's scroll position via refreshCategory.
     */
    fun updateFilters(filters: FilterParams) {
        refreshCategory(currentCategorySlug, filters)
    }

    fun clearFilters() {
        refreshCategory(currentCategorySlug, FilterParams())
    }

    fun loadMovies(
        categorySlug: String,
        filters: FilterParams = FilterParams(),
        force: Boolean = false,
        sectionGenre: String? = null
    ) {
        // Only the first call sets baseGenre; sectionGenre on later calls is ignored.
        if (!initialized) {
            baseGenre = sectionGenre
            initialized = true
        }
        val nextKey = makeCacheKey(categorySlug, filters)
        // Ignores repeated calls for the same key while it is loading or already showing movies.
        if (!force && nextKey == currentCacheKey && (_isLoading.value || _movies.value.isNotEmpty())) return

        // Bumping generation first makes finished results and finally blocks of the cancelled jobs
        // ignore themselves; loadMore is cancelled too because it appends to the old list.
        val loadGeneration = ++generation
        requestJob?.cancel()
        moreJob?.cancel()
        _isLoadingMore.value = false
        currentCategorySlug = categorySlug
        currentCacheKey = nextKey
        _currentFilters.value = filters
        _categoryName.value = readableCategoryName(categorySlug)
        _savedScrollPosition.value = getPositionCache()[nextKey] ?: 0
        _error.value = null
        loadMetadata()

        // A non-empty cached list restores movies, page and hasMore without a request; an empty
        // cached list counts as a miss.
        if (!force && getMoviesCache()[nextKey].orEmpty().isNotEmpty()) {
            _movies.value = getMoviesCache()[nextKey].orEmpty()
            currentPage = getPageCache()[nextKey] ?: 1
            _hasMore.value = getHasMoreCache()[nextKey] ?: true
            _isLoading.value = false
            return
        }

        _movies.value = emptyList()
        currentPage = 1
        _hasMore.value = true
        _isLoading.value = true
        val request = baseFilters()
        // Base category and section genre win over the user's values, which apply only where the
        // base value is null, e.g. slug "new" keeps filters.category.
        val finalFilters = filters.copy(category = request.category ?: filters.category, genre = baseGenre ?: filters.genre)

        requestJob = viewModelScope.launch {
            try {
                // For "popular" the response is null, so 50 popular movies from page 1 are shown
                // and hasMore becomes false, which disables loadMore.
                val response = if (categorySlug == "popular") null else repository.getCatalogPage(finalFilters)
                val loadedMovies = response?.data ?: repository.getPopularMovies(50, 1)
                // Results from a request superseded by a newer load are discarded rather than
                // overwriting state or cache.
                if (loadGeneration == generation) {
                    _movies.value = loadedMovies
                    _hasMore.value = response?.has_more ?: false
                    getMoviesCache()[nextKey] = loadedMovies
                    getPageCache()[nextKey] = 1
                    getHasMoreCache()[nextKey] = _hasMore.value
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (loadGeneration == generation) _error.value = "Не удалось загрузить каталог. Повторите выбор фильтра."
            } finally {
                if (loadGeneration == generation) _isLoading.value = false
            }
        }
    }

    fun loadMore(filters: FilterParams) {
        // Prevents overlapping page requests and paging during a first-page load or after the last
        // page.
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return

        val nextPage = currentPage + 1
        // Captured so a page lands under the key active at launch; the generation check drops it
        // if a new load started since.
        val loadCacheKey = currentCacheKey
        val loadGeneration = generation
        // Same override rule as loadMovies, applied to the current filters.
        val request = _currentFilters.value.let { it.copy(category = baseFilters().category ?: _currentFilters.value.category, genre = baseGenre ?: _currentFilters.value.genre) }
        _isLoadingMore.value = true

        moreJob = viewModelScope.launch {
            try {
                val response = repository.getCatalogPage(request, nextPage)
                if (loadGeneration == generation) {
                    // distinctBy on token keeps the first copy of a movie that appears on two
                    // pages.
                    _movies.value = (_movies.value + response.data).distinctBy { it.token }
                    currentPage = nextPage
                    _hasMore.value = response.has_more
                    getMoviesCache()[loadCacheKey] = _movies.value
                    getPageCache()[loadCacheKey] = currentPage
                    getHasMoreCache()[loadCacheKey] = _hasMore.value
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (loadGeneration == generation) _error.value = "Не удалось загрузить следующую страницу"
            } finally {
                if (loadGeneration == generation) _isLoadingMore.value = false
            }
        }
    }

    /**
     * Zeroes the key's scroll position before loading so loadMovies restores 0. force skips both
     * the early return and the cache hit, so a successful fetch replaces the cached entry.
     */
    fun refreshCategory(categorySlug: String = currentCategorySlug, filters: FilterParams = _currentFilters.value) {
        val key = makeCacheKey(categorySlug, filters)
        getPositionCache()[key] = 0
        loadMovies(categorySlug, filters, force = true)
    }
}
