package com.zalnovik.app.ui.screens

import android.content.res.Configuration
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.FiltersDialog
import com.zalnovik.app.ui.components.MovieCard
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Shared process-wide by trimmed token; state maps so callers recompose when a rating lands.
 */
private val categoryCommonRatingCache = mutableStateMapOf<String, Double>()
private val categoryCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

@Composable
private fun rememberCategoryCommonRating(movie: Movie): Double? {
    val token = movie.token.trim()
    val movieRating = movie.averageRating?.takeIf { it > 0.0 }

    LaunchedEffect(token, movieRating) {
        if (token.isBlank()) return@LaunchedEffect

        if (movieRating != null) {
            categoryCommonRatingCache[token] = movieRating
            categoryCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        if ((categoryCommonRatingCache[token] ?: 0.0) > 0.0) {
            categoryCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        // Up to four lookups, waiting a little longer before each retry.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // A thrown error counts as a miss; the waits before each try are 0, 350, 700 and 1050
            // ms.
            val rating = runCatching {
                RatingsManager.getRating(token)
            }.getOrNull()?.averageRating?.takeIf { it > 0.0 }

            if (rating != null) {
                categoryCommonRatingCache[token] = rating
                categoryCommonRatingLoaded[token] = true
                return@LaunchedEffect
            }
        }

        // After four misses the token is not marked loaded; any cached rating is kept.
        categoryCommonRatingLoaded.remove(token)
    }

    // The movie's own positive rating wins; otherwise null until a lookup caches one.
    return movieRating ?: categoryCommonRatingCache[token]
}

private fun categoryMovieGridKey(
    categorySlug: String,
    movie: Movie,
    index: Int
): String {
    val safeCategory = categorySlug.trim().ifBlank { "category" }
    val safeToken = movie.token.trim().ifBlank { "no_token" }
    // The index keeps keys distinct when movies share an id and token.
    return "category_${safeCategory}_${index}_${movie.id}_${safeToken}"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryMoviesScreen(
    navController: NavController,
    categorySlug: String,
    viewModel: CategoryMoviesViewModel = viewModel(),
    genreName: String? = null
) {
    val movies by viewModel.movies.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()

    val categoryName by viewModel.categoryName.collectAsState()
    val genres by viewModel.availableGenres.collectAsState()
    val countries by viewModel.availableCountries.collectAsState()

    val configuration = LocalConfiguration.current
    val context = LocalContext.current

    val screenWidthDp = configuration.screenWidthDp
    // A device counts as TV if it has the leanback feature or reports TV UI mode. Tablet checks
    // exclude TV, so a wide TV never gets tablet layout.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val isTablet = !isTv && screenWidthDp >= 600
    val isTabletLandscape = isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isTabletPortrait = isTablet && configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val isSmallTv = isTv && screenWidthDp < 960
    val isLargeTv = isTv && screenWidthDp >= 960
    // For example, a landscape tablet gets 8 columns, a portrait tablet 4, and a phone 2.
    val columns = when {
        isLargeTv -> 6
        isSmallTv -> 5
        isTabletLandscape -> 8
        isTabletPortrait -> 4
        else -> 2
    }
    val gridSpacing = when {
        isLargeTv -> 18.dp
        isSmallTv -> 14.dp
        isTablet -> 12.dp
        else -> 12.dp
    }
    val horizontalPadding = when {
        isLargeTv -> 28.dp
        isSmallTv -> 22.dp
        isTablet -> 16.dp
        else -> 14.dp
    }

    // Фильтры
    var showFilters by remember { mutableStateOf(false) }
    val currentFilters by viewModel.currentFilters.collectAsState()
    val availableYears by viewModel.availableYears.collectAsState()
    val metadataLoading by viewModel.metadataLoading.collectAsState()
    val metadataError by viewModel.metadataError.collectAsState()
    val error by viewModel.error.collectAsState()

    val scope = rememberCoroutineScope()

    val showYearFilter = categorySlug != "popular"

    // Состояние скролла
    val savedPosition by viewModel.savedScrollPosition.collectAsState()
    val gridState = rememberLazyGridState()

    // Флаги состояния
    val isLeavingBackState = remember { mutableStateOf(false) }
    var isLeavingBack by isLeavingBackState
    var isRestored by remember { mutableStateOf(false) }
    // Сбрасываем флаг восстановления при изменении категории или фильтров
    var shouldResetRestore by remember { mutableStateOf(false) }

    // Удаляем дубли: ключ — id фильма плюс token (или название/постер, если token пустой).
    val gridMovies = remember(movies, categorySlug) {
        val seen = HashSet<String>()
        movies.filter { movie ->
            val token = movie.token.trim()
            // Blank or whitespace-only tokens fall back to the name, then the original name, then
            // the poster, then the object's hash code.
            val ratingKey = if (token.isNotBlank()) {
                "${movie.id}_$token"
            } else {
                "${movie.id}_${movie.name ?: movie.originalName ?: movie.poster ?: movie.hashCode().toString()}"
            }
            // add returns false for a key already seen, so only the first movie per key is kept
            // and the list order is preserved.
            seen.add(ratingKey)
        }
    }

    LaunchedEffect(gridMovies) {
        // Подгружаем рейтинги по token не более чем для 40 фильмов, с паузой через каждые 8 запросов.
        gridMovies.asSequence()
            .filter { it.token.trim().isNotBlank() }
            .distinctBy { it.token }
            .take(40)
            .forEachIndexed { index, movie ->
                val token = movie.token.trim()
                // A positive rating already on the movie is cached without a network call; zero or
                // below counts as missing.
                val ratingFromApi = movie.averageRating?.takeIf { it > 0.0 }
                if (ratingFromApi != null) {
                    categoryCommonRatingCache[token] = ratingFromApi
                    categoryCommonRatingLoaded[token] = true
                } else if (categoryCommonRatingCache[token] == null) {
                    // The index counts every entry in the capped sequence, including tokens
                    // already cached, so the 120 ms pause comes only before entries 8, 16, 24 and
                    // 32, and only when that entry needs a fetch.
                    if (index > 0 && index % 8 == 0) delay(120)
                    // A failed or empty lookup is swallowed and leaves the token uncached, so the
                    // next change of gridMovies asks for it again.
                    val rating = runCatching {
                        RatingsManager.getRating(token)?.averageRating?.takeIf { it > 0.0 }
                    }.getOrNull()
                    if (rating != null) {
                        categoryCommonRatingCache[token] = rating
                        categoryCommonRatingLoaded[token] = true
                    }
                }
            }
    }

    // The two collectors keyed on gridState run for the whole screen; these holders let them read
    // current values without restarting.
    val latestCurrentFilters by rememberUpdatedState(currentFilters)
    val latestGridMoviesSize by rememberUpdatedState(gridMovies.size)
    val latestMoviesNotEmpty by rememberUpdatedState(movies.isNotEmpty())
    val latestHasMore by rememberUpdatedState(hasMore)
    val latestIsLoading by rememberUpdatedState(isLoading)
    val latestIsLoadingMore by rememberUpdatedState(isLoadingMore)
    val latestIsLeavingBack by rememberUpdatedState(isLeavingBack)

    // Загружаем фильмы при изменении категории или жанра раздела
    LaunchedEffect(categorySlug, genreName) {
        android.util.Log.d("CategoryMovies", "📡 Категория или фильтры изменились, загружаем заново")
        // Raised before loading so scroll saving stays blocked until the new list has been
        // restored and the old category's position is not saved over.
        shouldResetRestore = true
        isRestored = false
        // currentFilters is read once at launch; later filter changes go through applyFilters and
        // do not restart this effect.
        viewModel.loadMovies(categorySlug, currentFilters, sectionGenre = genreName)
    }

    // Восстанавливаем позицию скролла при возврате из деталей
    LaunchedEffect(movies) {
        // Не восстанавливаем, если идет возврат назад
        if (isLeavingBack) return@LaunchedEffect

        // Runs once per load cycle; isRestored stays true until the category, section genre or
        // filters change.
        if (movies.isNotEmpty() && !isRestored) {
            if (savedPosition > 0) {
                // Догружаем фильмы, если сохраненная позиция дальше загруженного списка
                if (savedPosition >= movies.size && hasMore) {
                    android.util.Log.d("CategoryMovies", "📥 Загружаем недостающие фильмы для позиции $savedPosition")
                    viewModel.loadMore(latestCurrentFilters)
                    delay(500)
                }

                // Ждем полной загрузки списка и рендеринга
                delay(300)

                // Проверяем валидность позиции
                val safePosition = if (savedPosition < movies.size) {
                    savedPosition
                } else {
                    // For example, a saved position of 50 with 30 movies scrolls to index 29.
                    movies.size - 1
                }

                // Index 0 is already the top, so no scroll is needed.
                if (safePosition > 0) {
                    android.util.Log.d("CategoryMovies", "🔄 Восстанавливаем позицию: $safePosition (всего фильмов: ${movies.size})")
                    runCatching {
                        gridState.scrollToItem(safePosition)
                    }.onFailure { e ->
                        android.util.Log.e("CategoryMovies", "Ошибка восстановления позиции: ${e.message}")
                    }
                }
            }
            // Set even when nothing was saved, which is what lets the scroll-saving collector
            // start writing.
            isRestored = true
            shouldResetRestore = false
        }
    }

    // Сохраняем позицию скролла при изменении первого видимого элемента
    LaunchedEffect(gridState) {
        // Seeded with the current index so the first emission is not saved as a change.
        var lastSavedIndex = gridState.firstVisibleItemIndex
        snapshotFlow { gridState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { index ->
                // Сохраняем только после восстановления позиции и не во время возврата
                if (!isLeavingBack && isRestored && !shouldResetRestore && index != lastSavedIndex) {
                    lastSavedIndex = index
                    viewModel.saveScrollPosition(index)
                }
            }
    }

    // Подгружаем следующую страницу при прокрутке к концу списка
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex != null &&
                    !latestIsLeavingBack &&
                    latestMoviesNotEmpty &&
                    latestHasMore &&
                    !latestIsLoading &&
                    !latestIsLoadingMore &&
                    lastVisibleIndex >= latestGridMoviesSize - 1
                ) {
                    viewModel.loadMore(latestCurrentFilters)
                }
            }
    }

    fun goBackSafe() {
        // The top-bar button and system back can both fire; the flag makes the pop happen once.
        if (isLeavingBack) return
        isLeavingBack = true
        showFilters = false
        // The index is taken before popBackStack, while the grid still holds its position.
        viewModel.saveScrollPosition(gridState.firstVisibleItemIndex)
        navController.popBackStack()
    }

    // Обработка системной кнопки "Назад" (включая аппаратную на Android TV)
    BackHandler(enabled = !isLeavingBack) {
        goBackSafe()
    }

    // Сохраняем позицию скролла при уходе с экрана
    DisposableEffect(categorySlug) {
        onDispose {
            if (movies.isNotEmpty()) {
                viewModel.saveScrollPosition(gridState.firstVisibleItemIndex)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = categoryName, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { goBackSafe() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = { showFilters = true }) {
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = null, tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PremiumBlack)
            )
        },
        containerColor = PremiumBlack
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The spinner replaces the grid only while nothing is shown. Later pages keep the grid
            // and add the trailing spinner item.
            if (isLoading && gridMovies.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = gridSpacing),
                    horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                    verticalArrangement = Arrangement.spacedBy(gridSpacing),
                    modifier = Modifier.fillMaxSize()
                ) {
                    items(gridMovies) { movie ->
                        MovieCard(
                            movie = movie,
                            onClick = MovieClickAction(movie, gridState, viewModel, navController, isLeavingBackState),
                            isTv = isTv
                        )
                    }
                    if (isLoadingMore) {
                        item { CircularProgressIndicator() }
                    }
                }
            }
        }
    }

    if (showFilters) {
        FiltersDialog(
            { showFilters = false },
            { filters ->
                showFilters = false
                // Same reset as a category change, so the jump to the top and the reload are not
                // saved as the user's position.
                shouldResetRestore = true
                isRestored = false
                viewModel.updateFilters(filters)
                // The callback is not suspending, so the scroll runs in the screen's coroutine
                // scope.
                scope.launch { gridState.scrollToItem(0) }
            },
            currentFilters,
            categorySlug != "new",
            genres,
            countries,
            years = availableYears
        )
    }
}
