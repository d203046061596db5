/*
 * Shows the current profile's rated movies and series as a poster grid, with a refresh button and
 * a delete button on each card. RatedMoviesScreen keeps the list, a loading flag, error text and
 * the running load job in Compose state. It passes setters for these into loadRatedMovies, which
 * cancels the previous job, checks sign-in and profile, and then runs fetchRatedMovies under a
 * 30-second timeout. A load starts when the profile id key changes, on every resume after the
 * first, and on refresh. The other composables only draw the card, its badges and caption, the
 * top-bar buttons and the empty state, each sized differently when isTv is true.
 */
package com.zalnovik.app.ui.screens

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.ui.components.PosterRatingBadges
import com.zalnovik.app.ui.theme.NetflixRed
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.zalnovik.app.utils.RatingsManager
import kotlinx.coroutines.coroutineScope

/**
 * Needs the NavController for two things: going back, and opening a movie by a route built from
 * its URI-encoded token.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatedMoviesScreen(
    navController: NavController
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so that every load started from this screen reuses one repository instance across
    // recompositions.
    val repository = remember { MovieRepository() }

    // Either signal is enough to treat the device as a TV: the leanback system feature, or a
    // current uiMode type of television.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Uses the smallest width, so a phone turned to landscape still counts as a phone. For
    // example, a 411x891dp phone has smallestScreenWidthDp 411, which gives false.
    val isTablet = !isTv && configuration.smallestScreenWidthDp >= 600
    val isTabletLandscape = isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // TV layouts split at 960dp of screen width: 959dp is narrow and 960dp is wide. On a TV
    // exactly one of the two is true, and on other devices both are false.
    val isTvNarrow = isTv && configuration.screenWidthDp < 960
    val isTvWide = isTv && configuration.screenWidthDp >= 960

    // The list shown by the grid. It is replaced only by a successful load or filtered by a
    // successful delete, never cleared when a reload starts.
    var movies by remember { mutableStateOf<List<RatedMovieUi>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // The job is kept in state and read through a lambda by loadRatedMovies, so each new load sees
    // and cancels the most recently started one.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Used as the effect key. A different value on a later recomposition restarts the effect and
    // loads the list for that profile.
    val currentProfilePublicId = AllaAuthManager.currentProfilePublicId

    // The effect only calls loadRatedMovies, which launches in the screen's scope rather than in
    // the effect's own coroutine. A key change therefore does not cancel the old load by itself;
    // loadRatedMovies cancels it when it starts the new one.
    LaunchedEffect(currentProfilePublicId) {
        loadRatedMovies(
            scope = scope,
            loadJob = { loadJob },
            updateLoadJob = { loadJob = it },
            updateLoading = { loading = it },
            updateError = { errorText = it },
            updateMovies = { movies = it },
            repository = repository
        )
    }

    // The first resume is skipped because the LaunchedEffect has already started the initial load.
    // Later resumes, such as coming back from a movie page, reload the list so ratings changed
    // elsewhere appear.
    DisposableEffect(lifecycleOwner) {
        // Первый ON_RESUME пропускается, каждый следующий перезагружает список.
        var skippedFirstResume = false

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!skippedFirstResume) {
                    skippedFirstResume = true
                } else {
                    loadRatedMovies(
                        scope = scope,
                        loadJob = { loadJob },
                        updateLoadJob = { loadJob = it },
                        updateLoading = { loading = it },
                        updateError = { errorText = it },
                        updateMovies = { movies = it },
                        repository = repository
                    )
                }
            }
        }

        // A lifecycle that is already resumed replays its events up to ON_RESUME to a newly added
        // observer. That replayed resume is the one the flag swallows.
        lifecycleOwner.lifecycle.addObserver(observer)

        // The observer must be removed so it stops calling loadRatedMovies after the screen
        // leaves. The running load is cancelled as well, so it does not write state that no longer
        // exists.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            loadJob?.cancel()
        }
    }

    // The refresh action calls the same loadRatedMovies. Tapping it repeatedly cancels the earlier
    // job each time, so only the newest load keeps running.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = "Оценённые",
                            color = Color.White,
                            fontSize = if (isTv) 25.sp else 19.sp,
                            fontWeight = FontWeight.Black
                        )

                        Text(
                            text = "Фильмы и сериалы с вашей оценкой",
                            color = RatedMuted,
                            fontSize = if (isTv) 12.sp else 10.sp
                        )
                    }
                },
                navigationIcon = {
                    RatedTopButton(
                        icon = Icons.Default.ArrowBack,
                        description = "Назад",
                        isTv = isTv,
                        onClick = { navController.navigateUp() }
                    )
                },
                actions = {
                    RatedTopButton(
                        icon = Icons.Default.Refresh,
                        description = "Обновить",
                        isTv = isTv,
                        onClick = {
                            loadRatedMovies(
                                scope = scope,
                                loadJob = { loadJob },
                                updateLoadJob = { loadJob = it },
                                updateLoading = { loading = it },
                                updateError = { errorText = it },
                                updateMovies = { movies = it },
                                repository = repository
                            )
                        }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = 0.94f)
                )
            )
        },
        containerColor = RatedBlack
    ) { paddingValues ->
        Box(modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF170203),
                        RatedBlack,
                        Color.Black
                    )
                )
            )
            .padding(paddingValues)) {
            // Branch order matters. The spinner and the error screen appear only while the list is
            // empty. A reload or failure while cards are on screen keeps the old grid and shows
            // neither a spinner nor the error text.
            when {
                loading && movies.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = NetflixRed)
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "Загружаем ваши оценки…",
                                color = RatedMuted,
                                fontSize = if (isTv) 16.sp else 13.sp
                            )
                        }
                    }
                }

                // The fallback is needed only because errorText is a delegated var, which Kotlin
                // cannot smart-cast to non-null even after the null check above.
                errorText != null && movies.isEmpty() -> {
                    RatedEmptyState(
                        isTv = isTv,
                        title = "Не удалось открыть оценки",
                        subtitle = errorText ?: ""
                    )
                }

                // Reached when no load is running, there is no error, and the list is empty. For
                // example, a successful fetch that returned no ratings.
                movies.isEmpty() -> {
                    RatedEmptyState(
                        isTv = isTv,
                        title = "Оценок пока нет",
                        subtitle = "Поставьте оценку фильму или сериалу — он появится здесь"
                    )
                }

                else -> {
                    // The first matching branch wins. A phone gets 2 columns; a TV 1280dp wide
                    // matches isTvWide and gets 4; a TV 959dp wide matches isTvNarrow and gets 8.
                    val columns = when {
                        isTablet -> 6
                        isTabletLandscape -> 5
                        isTvNarrow -> 8
                        isTvWide -> 4
                        else -> 2
                    }
                    // Spacing is used for both rows and columns. It is 8dp on a narrow TV and 12dp
                    // for phones and wide TVs.
                    val itemSpacing = when {
                        isTablet -> 18.dp
                        isTabletLandscape -> 14.dp
                        isTvNarrow -> 8.dp
                        isTvWide -> 12.dp
                        else -> 12.dp
                    }

                    // A wide TV falls through to the isTv branch and gets 16dp, because the
                    // narrow-TV case is checked before it.
                    val horizontalPadding = when {
                        isTablet -> 28.dp
                        isTabletLandscape -> 22.dp
                        isTvNarrow -> 14.dp
                        isTv -> 16.dp
                        else -> 14.dp
                    }

                    // Fixed columns split the width evenly, and each card keeps a 2:3 aspect
                    // ratio. So row height follows column width: a 160dp-wide card is 240dp tall.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = horizontalPadding,
                            top = if (isTv) 18.dp else 12.dp,
                            end = horizontalPadding,
                            bottom = if (isTv) 36.dp else 24.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(itemSpacing),
                        horizontalArrangement = Arrangement.spacedBy(itemSpacing)
                    ) {
                        // Including the index keeps keys unique even if two entries share an id
                        // and token. It also means cards after a deleted one get new keys.
                        itemsIndexed(
                            items = movies,
                            key = { index, item -> "rated_${index}_${item.movie.id}_${item.movie.token}" }
                        ) { index, item ->
                            RatedPremiumMovieCard(
                                movie = item.movie,
                                rating = item.rating,
                                isTv = isTv,
                                onClick = {
                                    navController.navigate("movie/${item.movie.toRouteArg()}")
                                },
                                onDelete = {
                                    scope.launch {
                                        runCatching {
                                            // The lambda captures this card's item, so the delete
                                            // uses the token and id of the card that was tapped,
                                            // even if the list changes before the call runs.
                                            MovieRepository().deleteRating(
                                                token = item.movie.token,
                                                mediaId = item.movie.id
                                            )
                                        }.onSuccess {
                                            // Removal is by token, as the ratings API keys it, so
                                            // a reload or another delete that moved the entry
                                            // while deleteRating was in flight removes the right
                                            // card. A failed delete leaves the list unchanged and
                                            // shows no error.
                                            movies = movies.filter { it.movie.token != item.movie.token }
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Works outside composition through getter and setter lambdas, so the three call sites share one
 * code path. It touches the list only when a load succeeds or when the user is not signed in or
 * has no profile.
 */
private fun loadRatedMovies(
    scope: CoroutineScope,
    loadJob: () -> Job?,
    updateLoadJob: (Job?) -> Unit,
    updateLoading: (Boolean) -> Unit,
    updateError: (String?) -> Unit,
    updateMovies: (List<RatedMovieUi>) -> Unit,
    repository: MovieRepository
) {
    // Cancelling first keeps at most one load from this screen in flight. The cancelled job stops
    // at its next suspension point.
    loadJob()?.cancel()

    // These are set synchronously, before the coroutine starts. With an empty list, the screen
    // switches to the spinner at once and no stale error stays visible.
    updateLoading(true)
    updateError(null)

    // The Job returned by launch is stored right away, so a later call, or onDispose, can cancel
    // this load.
    updateLoadJob(
        scope.launch {
            // A signed-out user gets an empty list plus a message. That combination selects the
            // error screen, and loading is cleared here because this path returns before the
            // finally block.
            if (!AllaAuthManager.isSignedIn()) {
                updateMovies(emptyList())
                updateError("Войдите в аккаунт, чтобы увидеть свои оценки")
                updateLoading(false)
                return@launch
            }

            // Read again at run time rather than taken from the effect key, so the check uses the
            // profile current when the coroutine runs.
            val profilePublicId = AllaAuthManager.currentProfilePublicId

            // Both null and whitespace-only ids count as "no profile". For example, a value of " "
            // stops the load here.
            if (profilePublicId.isNullOrBlank()) {
                updateMovies(emptyList())
                updateError("Сначала выберите профиль")
                updateLoading(false)
                return@launch
            }

            try {
                // 30000 ms is 30 seconds. On timeout withTimeoutOrNull cancels the fetch and
                // returns null instead of throwing, so the outer catch is not involved.
                val loadedMovies = withTimeoutOrNull(30000L) {
                    fetchRatedMovies(repository)
                }

                // Null here can only mean a timeout. An empty list is a valid success and leads to
                // the "no ratings yet" state.
                if (loadedMovies == null) {
                    updateError("Сервер отвечает слишком долго. Нажмите «Обновить»")
                } else {
                    updateMovies(loadedMovies)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown, and a cancelled load leaves loading to the load that
                // replaced it. The exception message is shown to the user as is; the fixed text
                // is used only when the message is null.
                if (e is CancellationException) throw e
                updateError(e.message ?: "Не удалось загрузить оценённые фильмы")
            } finally {
                // After a timeout, isActive is still true, because withTimeoutOrNull cancelled
                // only its inner block. So the spinner is cleared in that case too.
                if (isActive) updateLoading(false)
            }
        }
    )
}

/**
 * A poster card whose focus state drives its scale, tilt, shadow and border. Badges, caption and
 * the delete button are layered on top in that order.
 */
@Composable
private fun RatedPremiumMovieCard(
    movie: Movie,
    rating: Int,
    isTv: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val cornerRadius = if (isTv) 18.dp else 16.dp
    val shape = RoundedCornerShape(cornerRadius)
    // Elvis only replaces null, so an empty name is shown as empty text instead of falling back to
    // originalName.
    val title = movie.name
        ?: movie.originalName
        ?: "Без названия"

    // Modifier order matters here. Scale and graphicsLayer come first, so the shadow and border
    // move with the card. The shadow comes before clip, so it is drawn outside the rounded shape.
    // onFocusChanged sits before focusable, so it sees this card's own focus.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(if (isFocused && isTv) 1.065f else 1.0f)
            .graphicsLayer {
                // The camera distance is scaled by density so the perspective of the focus tilt
                // looks the same at every screen density.
                cameraDistance = 14f * density
                // Tilt and scale happen only for a focused card on TV. On other devices focus
                // still changes the border and shadow, since those ignore isTv.
                rotationY = if (isFocused && isTv) -5f else 0f
                rotationX = if (isFocused && isTv) 2f else 0f
            }
            .shadow(
                elevation = if (isFocused) 28.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = RatedFocus.copy(alpha = if (isFocused) 0.30f else 0.06f),
                spotColor = RatedFocus.copy(alpha = if (isFocused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) RatedFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() }
    ) {
        // Crop fills the whole 2:3 box. The title doubles as the image's accessibility
        // description.
        AsyncImage(
            model = movie.poster,
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // Диагональный блик поверх постера.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.055f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.12f)
                        )
                    )
                )
        )

        // Тонкая отдельная рамка внутри постера.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(2.dp)
                .border(
                    width = 1.dp,
                    color = NetflixRed.copy(alpha = 0.10f),
                    shape = RoundedCornerShape((cornerRadius - 2.dp).coerceAtLeast(1.dp))
                )
        )

        // Сверху тонкая золотисто-красная линия-блик.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(0.76f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            RatedGold.copy(alpha = 0.34f),
                            NetflixRed.copy(alpha = 0.30f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The rating badge sits at the top end, like the delete button, but 44dp down. The
        // button's bottom edge is at 33dp on phones (5 + 28) and 38dp on TV (6 + 32), so the two
        // do not overlap.
        RatedPosterBadges(movie = movie, rating = rating, isTv = isTv)
        RatedPosterBottomInfo(title = title, year = movie.year, isTv = isTv)

        // Drawn last, so it lies above every other layer. Its own clickable handles taps on it, so
        // a tap there deletes the rating instead of opening the movie.
        RatedCardDeleteButton(
            isTv = isTv,
            description = "Удалить оценку",
            onClick = onDelete
        )
    }
}

/**
 * Declared on BoxScope so it can align itself to the card's top end. It is made focusable only on
 * TV, and its focus visuals also appear only there.
 */
@Composable
private fun BoxScope.RatedCardDeleteButton(
    isTv: Boolean,
    description: String,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // A 100dp radius on a 28–32dp box is capped at half the size, which makes the button a full
    // circle.
    val deleteShape = RoundedCornerShape(100.dp)

    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(if (isTv) 6.dp else 5.dp)
            .size(if (isTv) 32.dp else 28.dp)
            .scale(if (isFocused && isTv) 1.15f else 1.0f)
            .shadow(
                elevation = if (isFocused && isTv) 12.dp else 8.dp,
                shape = deleteShape,
                clip = false,
                ambientColor = if (isFocused && isTv) NetflixRed.copy(alpha = 0.5f) else Color.Black.copy(alpha = 0.3f),
                spotColor = if (isFocused && isTv) NetflixRed.copy(alpha = 0.7f) else Color.Black.copy(alpha = 0.5f)
            )
            .clip(deleteShape)
            .background(
                if (isFocused && isTv) NetflixRed.copy(alpha = 0.9f) else Color.Black.copy(alpha = 0.82f)
            )
            .border(
                width = if (isFocused && isTv) 2.dp else 1.dp,
                color = if (isFocused && isTv) NetflixRed else Color.White.copy(alpha = 0.3f),
                shape = deleteShape
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .then(if (isTv) Modifier.focusable() else Modifier)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = description,
            tint = if (isFocused && isTv) Color.White else Color.White.copy(alpha = 0.9f),
            modifier = Modifier.size(if (isTv) 17.dp else 15.dp)
        )
    }
}

/**
 * Declared on BoxScope so the personal rating badge can be aligned inside the card.
 */
@Composable
private fun BoxScope.RatedPosterBadges(
    movie: Movie,
    rating: Int,
    isTv: Boolean
) {
    // Shared badges are drawn large on TV. The HD badge is switched off for this screen.
    PosterRatingBadges(
        movie = movie,
        isLarge = isTv,
        isCompact = false,
        showHd = false
    )

    // The user's rating is printed exactly as given. For example, 8 becomes "Моя: 8/10".
    RatedSmallBadge(
        text = "Моя: ${rating}/10",
        textColor = RatedGold,
        borderColor = RatedGold.copy(alpha = 0.72f),
        isTv = isTv,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 44.dp, end = 7.dp)
    )
}

@Composable
private fun RatedSmallBadge(
    text: String,
    textColor: Color,
    borderColor: Color,
    isTv: Boolean,
    modifier: Modifier = Modifier
) {
    // Clip, background and border are applied before padding, so the padding ends up inside the
    // pill's border and around the text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(100.dp)
            )
            .padding(
                horizontal = if (isTv) 8.dp else 7.dp,
                vertical = if (isTv) 4.dp else 3.dp
            )
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = if (isTv) 10.sp else 9.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

/**
 * The gradient scrim is declared before the column, so it is drawn underneath and the white title
 * stays readable over bright posters.
 */
@Composable
private fun BoxScope.RatedPosterBottomInfo(
    title: String,
    year: Int?,
    isTv: Boolean
) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(if (isTv) 92.dp else 82.dp)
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
                horizontal = if (isTv) 9.dp else 8.dp,
                vertical = if (isTv) 10.dp else 9.dp
            )
    ) {
        // The year row and its spacer appear only for a positive year. Null, zero or a negative
        // year leaves just the title.
        year?.takeIf { it > 0 }?.let { value ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Год:",
                    color = Color.White.copy(alpha = 0.58f),
                    fontSize = if (isTv) 11.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(modifier = Modifier.width(4.dp))

                Text(
                    text = value.toString(),
                    color = RatedGold,
                    fontSize = if (isTv) 11.sp else 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(3.dp))
        }

        // Long titles stop at two lines and end with an ellipsis.
        Text(
            text = title,
            color = Color.White,
            fontSize = if (isTv) 13.sp else 12.sp,
            lineHeight = if (isTv) 16.sp else 15.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(5.dp))

        // A fixed decorative bar, not tied to any value. On a 160dp card the inner width is 144dp,
        // so the track is 100.8dp and the red fill 42.3dp.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.70f)
                .height(if (isTv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color.White.copy(alpha = 0.24f))
        ) {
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
 * The border and tint react to focus on any device. Scale and focusability are added only when
 * isTv is true.
 */
@Composable
private fun RatedTopButton(
    icon: ImageVector,
    description: String,
    isTv: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .size(if (isTv) 46.dp else 40.dp)
            .scale(if (isFocused && isTv) 1.06f else 1.0f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) RatedFocus else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(14.dp)
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .then(if (isTv) Modifier.focusable() else Modifier)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = if (isFocused) RatedFocus else Color.White,
            modifier = Modifier.size(if (isTv) 25.dp else 21.dp)
        )
    }
}

/**
 * Shared by the error state and the "no ratings" state. Only the title and subtitle differ.
 */
@Composable
private fun RatedEmptyState(
    isTv: Boolean,
    title: String,
    subtitle: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                tint = RatedGold,
                modifier = Modifier.size(if (isTv) 72.dp else 56.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = title,
                color = Color.White,
                fontSize = if (isTv) 24.sp else 19.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = subtitle,
                color = RatedMuted,
                fontSize = if (isTv) 15.sp else 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = if (isTv) 21.sp else 17.sp
            )
        }
    }
}

/**
 * Screen-local palette. The muted color is 62% white, used for subtitles and the loading text.
 */
private val RatedBlack = Color(0xFF050506)
private val RatedMuted = Color.White.copy(alpha = 0.62f)
private val RatedGold = Color(0xFFD6A84F)

/**
 * Focus accent used for card borders, shadows and top-button tint.
 */
private val RatedFocus = Color(0xFFFFD54F)

// The token URI-encoded, so characters like '/' stay inside the one route argument.
private fun Movie.toRouteArg(): String = Uri.encode(token)

/**
 * Gets the stored ratings, then builds the card list. coroutineScope waits for any child
 * coroutines started inside it and passes their failures up to the caller's catch, and the
 * caller's timeout or cancellation also cancels them.
 */
private suspend fun fetchRatedMovies(repository: MovieRepository): List<RatedMovieUi> {
    val ratings = RatingsManager.getRatedMovies()
    return coroutineScope {
        loadRatedMovieUiList(ratings, repository)
    }
}
