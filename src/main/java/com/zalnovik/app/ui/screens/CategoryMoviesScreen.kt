/*
 * Renders one movie category as a paginated poster grid backed by CategoryMoviesViewModel, whose
 * StateFlows (movies, loading flags, filters, saved scroll index) are collected as Compose state.
 * Loading starts on a category or genre change. The saved scroll index is restored once the first
 * movies arrive, the first visible index is saved as the user scrolls, and the next page is
 * requested when the last movie becomes visible. Missing ratings are fetched by token into
 * top-level state maps shared by every screen instance. The flags isRestored, shouldResetRestore
 * and isLeavingBack gate these effects so saving, restoring and paging do not act at the wrong
 * time.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.R
import com.zalnovik.app.ui.components.PosterRatingBadges
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.zalnovik.app.data.model.FilterParams
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width

/**
 * PremiumBlack backs the scaffold and app bar, PremiumMuted is the secondary text colour, and
 * PremiumFocus tints the focused card's border and shadow.
 */
private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Top-level snapshot maps, so entries outlive a single screen and are shared by all instances;
 * keys are trimmed movie tokens and the grid's prefetch only stores ratings greater than zero.
 * Writes recompose any composable that reads them.
 */
private val categoryCommonRatingCache = mutableStateMapOf<String, Double>()
/**
 * Marks tokens whose rating is known; the prefetch sets it together with the cache entry.
 */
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
            val rating = runCatching {
                RatingsManager.getRating(token)
            }.getOrNull()?.averageRating?.takeIf { it > 0.0 }

            if (rating != null) {
                categoryCommonRatingCache[token] = rating
                categoryCommonRatingLoaded[token] = true
                return@LaunchedEffect
            }
        }

        categoryCommonRatingLoaded.remove(token)
    }

    return movieRating ?: categoryCommonRatingCache[token]
}

private fun categoryMovieGridKey(
    categorySlug: String,
    movie: Movie,
    index: Int
): String {
    val safeCategory = categorySlug.trim().ifBlank { "category" }
    val safeToken = movie.token.trim().ifBlank { "no_token" }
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
    // Each collectAsState turns a ViewModel StateFlow into Compose state, so every emission
    // recomposes the screen.
    val movies by viewModel.movies.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()

    val categoryName by viewModel.categoryName.collectAsState()
    val genres by viewModel.availableGenres.collectAsState()
    val countries by viewModel.availableCountries.collectAsState()

    val configuration = LocalConfiguration.current
    val context = LocalContext.current

    // Read from composition locals, so a rotation or resize recomposes with new column, spacing
    // and padding values.
    val screenWidthDp = configuration.screenWidthDp
    // A device counts as TV if it declares the leanback feature or reports television UI mode;
    // isTablet requires not-TV, so a wide TV gets TV layout, not tablet layout.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val isTablet = !isTv && screenWidthDp >= 600
    val isTabletLandscape = isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isTabletPortrait = isTablet && configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // 960dp splits TVs into small and large: screenWidthDp 960 gives 6 columns, 959 gives 5.
    val isSmallTv = isTv && screenWidthDp < 960
    val isLargeTv = isTv && screenWidthDp >= 960
    // A 600dp-or-wider tablet gets 8 columns in landscape and 4 in portrait; phones and any case
    // not matched above get 2.
    val columns = when {
        isLargeTv -> 6
        isSmallTv -> 5
        isTabletLandscape -> 8
        isTabletPortrait -> 4
        else -> 2
    }
    // Tablets and phones share 12dp spacing; only TVs widen spacing and padding.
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
    // isRestored stays false until the restore effect finishes for the current load, and
    // shouldResetRestore is raised while a reload or filter change is pending; the scroll-saving
    // collector waits for both, so indices seen before restoration are not saved.
    var isRestored by remember { mutableStateOf(false) }
    // Сбрасываем флаг восстановления при изменении категории или фильтров
    var shouldResetRestore by remember { mutableStateOf(false) }

    // Удаляем дубли: ключ — id фильма плюс token (или название/постер, если token пустой).
    val gridMovies = remember(movies, categorySlug) {
        // seen.add returns false for a key already present, so the filter keeps only the first
        // movie per key; two entries with id 5 and token "abc" leave one. remember is keyed on
        // movies and categorySlug, so this reruns only when the list or category changes.
        val seen = HashSet<String>()
        movies.filter { movie ->
            val token = movie.token.trim()
            // Without a token the key falls back to name, original name, poster, then the object's
            // hashCode.
            val ratingKey = if (token.isNotBlank()) {
                "${movie.id}_$token"
            } else {
                "${movie.id}_${movie.name ?: movie.originalName ?: movie.poster ?: movie.hashCode().toString()}"
            }
            seen.add(ratingKey)
        }
    }

    // Restarts, cancelling any unfinished run, whenever gridMovies changes. It visits the first 40
    // distinct non-blank tokens; a rating already on the movie is copied into the cache without a
    // request, and a token already in the cache is skipped.
    LaunchedEffect(gridMovies) {
        // Подгружаем рейтинги по token не более чем для 40 фильмов, с паузой через каждые 8 запросов.
        gridMovies.asSequence()
            .filter { it.token.trim().isNotBlank() }
            .distinctBy { it.token }
            .take(40)
            .forEachIndexed { index, movie ->
                val token = movie.token.trim()
                val ratingFromApi = movie.averageRating?.takeIf { it > 0.0 }
                if (ratingFromApi != null) {
                    categoryCommonRatingCache[token] = ratingFromApi
                    categoryCommonRatingLoaded[token] = true
                } else if (categoryCommonRatingCache[token] == null) {
                    // Pauses 120ms before the request at visited indices 8, 16, 24 and 32; the
                    // index counts every visited movie, including those that needed no request.
                    if (index > 0 && index % 8 == 0) delay(120)
                    // A failing lookup is swallowed by runCatching and leaves the cache empty for
                    // that token, so a later run of this effect asks again.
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

    // rememberUpdatedState lets the long-lived snapshotFlow collectors below read current values
    // without restarting, because those effects are keyed only on gridState.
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
        // Clearing isRestored and raising shouldResetRestore pauses scroll saving until the
        // restore effect has run for the new list. The filters passed are those current at launch;
        // this effect is not keyed on filters, which change through updateFilters instead.
        shouldResetRestore = true
        isRestored = false
        viewModel.loadMovies(categorySlug, currentFilters, sectionGenre = genreName)
    }

    // Восстанавливаем позицию скролла при возврате из деталей
    LaunchedEffect(movies) {
        // Не восстанавливаем, если идет возврат назад
        if (isLeavingBack) return@LaunchedEffect

        // Acts once per load: isRestored is set after the first non-empty list, so later page
        // appends do not scroll again. Because the effect is keyed on movies, a new list emission
        // cancels a pending delay and starts over.
        if (movies.isNotEmpty() && !isRestored) {
            if (savedPosition > 0) {
                // Догружаем фильмы, если сохраненная позиция дальше загруженного списка
                if (savedPosition >= movies.size && hasMore) {
                    // When the saved index lies beyond the loaded list, one more page is
                    // requested; saved 45 with 40 movies triggers loadMore, and if the page
                    // arrives, movies changes and this effect restarts with the longer list.
                    android.util.Log.d("CategoryMovies", "📥 Загружаем недостающие фильмы для позиции $savedPosition")
                    viewModel.loadMore(latestCurrentFilters)
                    delay(500)
                }

                // Ждем полной загрузки списка и рендеринга
                delay(300)

                // Проверяем валидность позиции
                val safePosition = if (savedPosition < movies.size) {
                    // Clamps to the last loaded item: saved 45 with 42 movies scrolls to 41.
                    savedPosition
                } else {
                    movies.size - 1
                }

                // A clamped index of 0, as with a one-movie list, needs no scroll.
                if (safePosition > 0) {
                    android.util.Log.d("CategoryMovies", "🔄 Восстанавливаем позицию: $safePosition (всего фильмов: ${movies.size})")
                    // A failed scroll is only logged; isRestored is still set below, so saving
                    // resumes.
                    runCatching {
                        gridState.scrollToItem(safePosition)
                    }.onFailure { e ->
                        android.util.Log.e("CategoryMovies", "Ошибка восстановления позиции: ${e.message}")
                    }
                }
            }
            // Set even when no position was saved, which unblocks the scroll-saving collector.
            isRestored = true
            shouldResetRestore = false
        }
    }

    // Сохраняем позицию скролла при изменении первого видимого элемента
    LaunchedEffect(gridState) {
        // Starts from the current index so the collector's first emission, equal to it, is not
        // saved again. The gating flags are snapshot state read at each emission, so their latest
        // values apply.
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
        // Emits the index of the last laid-out item and requests a page once it reaches the last
        // movie; with 40 movies, index 39 triggers loadMore. The trailing spinner cell at index 40
        // also passes the size check, but the isLoadingMore check stops a second request.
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

    // Guarded by isLeavingBack so a repeated press pops the back stack once. The flag is raised
    // before popping so the restore, save and paging effects stop acting during the exit, and the
    // index is saved here because the saving collector is blocked from then on.
    fun goBackSafe() {
        if (isLeavingBack) return
        isLeavingBack = true
        showFilters = false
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
            // and add the trailing spinner item; a loaded empty list shows the empty view.
            if (isLoading && gridMovies.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (gridMovies.isEmpty()) {
                PremiumCategoryEmpty(isTv)
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = gridSpacing),
                    horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                    verticalArrangement = Arrangement.spacedBy(gridSpacing),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Each card gets a click action built from the shared gridState, ViewModel,
                    // NavController and leaving-flag State.
                    items(gridMovies) { movie ->
                        MovieCard(
                            movie = movie,
                            onClick = MovieClickAction(movie, gridState, viewModel, navController, isLeavingBackState),
                            isTv = isTv
                        )
                    }
                    // Appended as one extra cell after the movies, so no movie's index shifts.
                    if (isLoadingMore) {
                        item { CircularProgressIndicator() }
                    }
                }
            }
        }
    }

    // Applying filters closes the dialog, clears isRestored and raises shouldResetRestore to pause
    // scroll saving for the refreshed list, then jumps the grid to the top. The fourth argument is
    // false only for the "new" category.
    if (showFilters) {
        FiltersDialog(
            { showFilters = false },
            { filters ->
                showFilters = false
                shouldResetRestore = true
                isRestored = false
                viewModel.updateFilters(filters)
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

/* ─────────────────  ПОСТЕР ФИЛЬМА С АНИМАЦИЕЙ  ───────────────── */


@Composable
fun CategoryMovieCardVerticalPremium(
    movie: Movie,
    onClick: () -> Unit,
    showInfoOverlay: Boolean = true
) {
    // Tracks focus on the card or within it. With showInfoOverlay, focus scales the card to 1.07
    // and tilts it; the stronger shadow and 3dp border follow focus whatever the overlay flag.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (showInfoOverlay) 18.dp else 16.dp)
    // Falls back to the original name, then a fixed placeholder; the result is also the poster's
    // content description.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    // Modifier order matters: scale and graphicsLayer transform everything after them, the shadow
    // comes before clip so it is not cut off, and onFocusChanged precedes focusable so it observes
    // that node's focus.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(if (isFocused && showInfoOverlay) 1.07f else 1f)
            .graphicsLayer {
                // cameraDistance is multiplied by density so the tilt's perspective looks alike
                // across screen densities.
                cameraDistance = 14f * density
                rotationY = if (isFocused && showInfoOverlay) -5f else 0f
                rotationX = if (isFocused && showInfoOverlay) 2f else 0f
            }
            .shadow(
                elevation = if (isFocused) 30.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current

        // The no-poster drawable covers loading, a failed request and a null poster (fallback).
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(movie.poster)
                .crossfade(true)
                .placeholder(R.drawable.noposter)
                .error(R.drawable.noposter)
                .fallback(R.drawable.noposter)
                .build(),
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Drawn after the image so badges and title sit on top; showInfoOverlay also picks the
        // larger title sizes.
        MovieTopBadges(movie = movie, showInfoOverlay = showInfoOverlay)
        MovieBottomInfo(title = title, tv = showInfoOverlay)
    }
}

/* ─────────────────  TOP RATING BADGES  ───────────────── */

@Composable
private fun BoxScope.MovieTopBadges(
    movie: Movie,
    showInfoOverlay: Boolean
) {
    // Forwards to PosterRatingBadges with two fixed flags, so every card here uses the same badge
    // settings.
    PosterRatingBadges(
        movie,
        showInfoOverlay,
        false,
        true
    )
}

@Composable
private fun PremiumCategoryLoading(tv: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremiumAllaLogo(
                if (tv) 86.dp else 70.dp,
                if (tv) 24.dp else 20.dp,
                if (tv) 54.sp else 44.sp
            )

            Spacer(Modifier.height(20.dp))

            CircularProgressIndicator(
                color = NetflixRed,
                modifier = Modifier.size(if (tv) 54.dp else 42.dp)
            )

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Загружаем каталог...",
                color = PremiumMuted,
                fontSize = if (tv) 16.sp else 13.sp
            )
        }
    }
}

/**
 * As a BoxScope extension it can align both the gradient and the text column to the bottom of the
 * poster Box; tv picks slightly larger heights, padding and font sizes.
 */
@Composable
private fun BoxScope.MovieBottomInfo(
    title: String,
    tv: Boolean
) {
    // Dark gradient behind the title so it stays readable over the poster
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(if (tv) 72.dp else 66.dp)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.80f),
                        Color.Black.copy(alpha = 0.97f)
                    )
                )
            )
    )

    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                horizontal = if (tv) 9.dp else 8.dp,
                vertical = if (tv) 10.dp else 9.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Limited to two lines with an ellipsis, so long titles cannot grow past the gradient.
        Text(
            text = title,
            color = Color.White,
            fontSize = if (tv) 13.sp else 12.sp,
            fontWeight = FontWeight.Black,
            lineHeight = if (tv) 16.sp else 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(5.dp))

        // Decorative progress track with a partly filled bar
        Box(
            modifier = Modifier
                .fillMaxWidth(0.70f)
                .height(if (tv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color.White.copy(alpha = 0.24f))
        ) {
            // Width is a fraction of the track, not the card: 0.42 of 0.70 is about 29% of the
            // card width.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.42f)
                    .background(NetflixRed)
            )
        }
    }
}


/**
 * Shown when loading has finished and the deduplicated list is empty; large selects bigger logo
 * and text sizes.
 */
@Composable
private fun PremiumCategoryEmpty(large: Boolean) { Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) { PremiumAllaLogo(if(large)96.dp else 76.dp, if(large)26.dp else 22.dp, if(large)62.sp else 48.sp); Spacer(Modifier.height(24.dp)); Text("Фильмы не найдены", color=Color.White, fontSize=(if(large)28 else 21).sp, fontWeight=FontWeight.Black); Spacer(Modifier.height(8.dp)); Text("Попробуйте изменить фильтры", color=PremiumMuted, fontSize=(if(large)17 else 13).sp, maxLines=2) } }

/**
 * Draws a rounded square with a red glow shadow, radial fill and thin border, a centred letter,
 * and a gloss gradient sized by matchParentSize so the overlay follows the box without changing
 * its size.
 */
@Composable
private fun PremiumAllaLogo(size: Dp, cornerRadius: Dp, fontSize: TextUnit) { Box(Modifier.size(size).shadow(18.dp, RoundedCornerShape(cornerRadius), ambientColor=NetflixRed.copy(alpha=.35f), spotColor=NetflixRed.copy(alpha=.45f)).clip(RoundedCornerShape(cornerRadius)).background(Brush.radialGradient(listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505)), radius=120f)).border(1.dp, NetflixRed.copy(alpha=.58f), RoundedCornerShape(cornerRadius)), contentAlignment=androidx.compose.ui.Alignment.Center) { Text("A", color=NetflixRed, fontSize=fontSize, fontWeight=FontWeight.Black, letterSpacing=(-1).sp); Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.White.copy(alpha=.16f), Color.Transparent, Color.Black.copy(alpha=.34f))))) } }

/**
 * Returns the current value; calling it during composition subscribes that composition to changes.
 */
internal fun State<out List<Movie>>.readMovies(): List<Movie> = value

private fun State<Boolean>.readFlag(): Boolean = value

private fun State<Boolean>.readFlag6(): Boolean = value

private fun State<Boolean>.readFlag7(): Boolean = value

private fun State<String>.readText(): String = value

private fun State<out List<String>>.readList5(): List<String> = value

private fun State<out List<String>>.readList6(): List<String> = value

private fun State<FilterParams>.readFilter(): FilterParams = value

private fun State<out List<Int>>.readIds(): List<Int> = value

private fun State<Boolean>.readFlag11(): Boolean = value

private fun State<String>.readText12(): String = value

private fun State<String>.readText13(): String = value

private fun State<Int>.readCount(): Int = value

@Composable
private fun RatingBadge(label: String, value: String, color: Color, compact: Boolean) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.84f))
            .border(1.dp, color.copy(alpha = 0.58f), RoundedCornerShape(100.dp))
            .padding(horizontal = if (compact) 7.dp else 6.dp, vertical = if (compact) 3.dp else 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = color, fontSize = if (compact) 8.sp else 7.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Spacer(Modifier.width(3.dp))
        Text(value, color = Color.White, fontSize = if (compact) 9.sp else 8.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

@Composable
private fun SmallTopBadge(text: String, color: Color, compact: Boolean) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.84f))
            .border(1.dp, color.copy(alpha = 0.50f), RoundedCornerShape(100.dp))
            .padding(horizontal = if (compact) 7.dp else 6.dp, vertical = if (compact) 3.dp else 2.dp)
    ) {
        Text(text, color = color, fontSize = if (compact) 9.sp else 8.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
