/*
 * Shows the saved continue-watching list. Tokens are kept most-recent-first as one pipe-separated
 * string in a private SharedPreferences file, and addToContinueWatching pushes a token to the
 * front. On entry the screen reads that list, fetches each token's MovieDetail on the IO
 * dispatcher and converts it to a Movie. A loading block shows until the fetch ends, then either a
 * prompt back to home or a fixed-column grid of poster cards, sized by whether the device is a TV,
 * a tablet in either orientation, or a phone. The clear action wipes the stored list and the
 * progress entries of the shown movies and empties the screen state at once, while two
 * process-wide snapshot maps back a per-token rating cache.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.ui.components.PosterRatingBadges
import com.zalnovik.app.ui.theme.NetflixRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.grid.LazyGridItemScope

/**
 * Name of the private SharedPreferences file holding both the token list and the per-token
 * "progress_<token>" floats.
 */
private const val CONTINUE_PREF: String = "zalnovik_continue_watching"

/**
 * Key of the token list inside that file, stored as one string such as "a|b|c" with the most
 * recently opened token first.
 */
private const val CONTINUE_TOKENS: String = "tokens"

private val PremiumBlack: Color = Color(0xFF050506)

private val PremiumPanel: Color = Color(0xFF0B0B0E)

private val PremiumMuted: Color = Color.White.copy(alpha = 0.62f)

private val PremiumGold: Color = Color(0xFFD6A84F)

/**
 * Used only for the focused card's border and its shadow tint; unfocused cards use a faint white
 * border instead.
 */
private val PremiumFocus: Color = Color(0xFFFFD54F)

/**
 * Top-level, so it lives for the whole process and is shared by every composition; keys are
 * trimmed tokens, and a null value means no positive rating was found. Because it is a
 * SnapshotStateMap, reading an entry during composition makes the reader recompose when that entry
 * is written.
 */
private val continueCommonRatingCache: SnapshotStateMap<String, Double?> = mutableStateMapOf()

/**
 * Marks tokens whose rating was taken from the poster or already requested once, so the lookup is
 * not repeated; nothing here ever clears it.
 */
private val continueCommonRatingLoaded: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

/**
 * Returns the movie's own averageRating when it is positive, otherwise the cached rating for its
 * token, which stays null until the background lookup writes it; that write then recomposes the
 * caller with the new value.
 */
@Composable
private fun rememberContinueCommonRating(movie: Movie): Double? {
    val token = movie.token.trim()
    val posterRating = movie.averageRating?.takeIf { it > 0.0 }

    androidx.compose.runtime.LaunchedEffect(token, posterRating) {
        // Blank tokens (after trim) are neither cached nor looked up, so for them only the poster
        // rating can be returned.
        if (token.isBlank()) return@LaunchedEffect
        // A positive poster rating wins and is cached, so later cards with the same token but no
        // poster rating reuse it without a lookup.
        if (posterRating != null) {
            continueCommonRatingCache[token] = posterRating
            continueCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }
        // Skips tokens already handled, whether the earlier lookup found a rating or not; a token
        // that once came back empty is not retried.
        if (continueCommonRatingLoaded[token] == true) return@LaunchedEffect

        // Set before the lookup, so a second card with the same token that enters composition
        // while the lookup runs does not start another one.
        continueCommonRatingLoaded[token] = true
        val rating = com.zalnovik.app.utils.RatingsManager.getRating(token)
        // Zero or negative averages are stored as null; for example, a lookup returning 0.0 leaves
        // the card without a rating.
        continueCommonRatingCache[token] = rating?.averageRating?.takeIf { it > 0.0 }
    }

    return posterRating ?: continueCommonRatingCache[token]
}

/**
 * Entry composable for the route: it picks the device layout, starts the one-time load and
 * switches between the loading, empty and grid content.
 */
@Composable
fun ContinueWatchingScreen(
    navController: NavController
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val repository = remember { MovieRepository() }

    // TV detection accepts either the leanback system feature or a television UI mode; in Kotlin
    // the infix `and` binds tighter than `==`, so the mask is applied before the comparison.
    val hasLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val isTv = hasLeanback || configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    // A tablet is any non-TV device whose smallest side is at least 600 dp, so the tablet flags
    // never overlap the TV flags; phones fall through to the else branches below.
    val isTabletSmallestSide = !isTv && configuration.smallestScreenWidthDp >= 600

    val isTabletLandscape = isTabletSmallestSide && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isTabletPortrait = isTabletSmallestSide && !isTabletLandscape
    // 960 dp of current width splits TVs into small and large; a TV reporting exactly 960 dp
    // counts as large.
    val isTvSmall = isTv && configuration.screenWidthDp < 960
    val isTvLarge = isTv && configuration.screenWidthDp >= 960

    // Worked example for a phone 400 dp wide: 2 columns, 14 dp padding on each side and 12 dp
    // spacing give cards (400 − 28 − 12) / 2 = 180 dp wide, and 270 dp tall with the 2:3 aspect
    // ratio.
    val columns = when {
        isTabletLandscape -> 8
        isTabletPortrait -> 4
        isTvLarge -> 6
        isTvSmall -> 5
        else -> 2
    }

    val cardSpacing = when {
        isTabletLandscape -> 8.dp
        isTabletPortrait -> 12.dp
        isTvLarge -> 18.dp
        isTvSmall -> 14.dp
        else -> 12.dp
    }

    val horizontalPadding = when {
        isTabletLandscape -> 12.dp
        isTabletPortrait -> 16.dp
        isTvLarge -> 28.dp
        isTvSmall -> 22.dp
        else -> 14.dp
    }

    // Plain remember, not saved state, so the list is loaded again each time the screen enters
    // composition; isLoading starts true so the empty block does not flash before the first load.
    val movies = remember { androidx.compose.runtime.mutableStateOf<List<Movie>>(emptyList()) }
    val isLoading = remember { androidx.compose.runtime.mutableStateOf(true) }

    // Keyed on Unit, so the load starts once per entry into composition and not on recomposition;
    // the work itself runs in coroutineScope, which is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        loadContinueWatching(coroutineScope, isLoading, context, repository, movies)
    }

    // The top bar gets the live list size, so the clear button disappears as soon as the list is
    // emptied; the home action pops back to an existing "home" entry and keeps that entry on the
    // stack.
    Scaffold(
        topBar = {
            ContinuePremiumTopBar(
                isTv = isTv,
                count = movies.value.size,
                onBack = { navController.navigateUp() },
                onHome = { navController.navigate("home") { popUpTo("home") { inclusive = false } } },
                onClear = { clearContinueWatching(context, movies) }
            )
        },
        containerColor = PremiumBlack
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PremiumBlack)
                .padding(innerPadding)
        ) {
            // Composed first inside the Box, so the gradients sit behind whichever content block
            // follows.
            ContinuePremiumBackground()

            // Loading is checked before emptiness, since the list stays empty until the first load
            // completes.
            when {
                isLoading.value -> ContinueLoadingBlock(isTv = isTv)

                movies.value.isEmpty() -> ContinueEmptyBlock(
                    isTv = isTv,
                    onHome = { navController.navigate("home") { popUpTo("home") { inclusive = false } } }
                )

                else -> {
                    // The grid is composed only when there is at least one movie, so the header
                    // and cards never appear for an empty list.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = horizontalPadding,
                            top = if (isTv) 18.dp else 12.dp,
                            end = horizontalPadding,
                            bottom = if (isTv) 36.dp else 24.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(cardSpacing),
                        horizontalArrangement = Arrangement.spacedBy(cardSpacing)
                    ) {
                        // The header spans the full row whatever the column count; its fixed key
                        // must stay distinct from every movie token, because keys within one grid
                        // must be unique.
                        item(
                            key = "continue_header",
                            span = { GridItemSpan(maxLineSpan) }
                        ) {
                            ContinueHeaderBlock(isTv = isTv, count = movies.value.size)
                        }

                        // Cards are keyed by token, so they keep their focus and state when the
                        // list changes; this needs unique tokens, and addToContinueWatching stores
                        // each token only once.
                        items(
                            items = movies.value,
                            key = { movie -> movie.token }
                        ) { movie ->
                            ContinuePremiumMovieCard(
                                movie = movie,
                                isTv = isTv,
                                onClick = {
                                    val token = movie.token
                                    if (isTv) {
                                        // TV and non-TV devices open different player routes with
                                        // the same token.
                                        navController.navigate("player_mode/$token")
                                    } else {
                                        navController.navigate("player_pro/$token")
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
 * Reads the stored list in saved order, trimming each entry and dropping blanks; for example, "
 * a|b||c " becomes [a, b, c], and a missing key reads as "" and gives an empty list.
 */
private fun getSavedTokens(context: Context): List<String> {
    val savedTokens = context
        .getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE)
        .getString(CONTINUE_TOKENS, "")

    return savedTokens
        ?.split("|")
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        ?: emptyList()
}

/**
 * Puts the token first in the saved list (the film page calls it when opened), in the form
 * getSavedTokens reads: pipe-separated, each token once.
 */
internal fun addToContinueWatching(context: Context, token: String) {
    // The trimmed token goes first and every equal copy is removed from the rest, so saving "a"
    // over "b|a|c" writes "a|b|c"; a blank token becomes an empty field that getSavedTokens drops.
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // following getSavedTokens already sees the new order.
    val tokens = listOf(token.trim()) + getSavedTokens(context).filter { it != token.trim() }
    context.getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE).edit()
        .putString(CONTINUE_TOKENS, tokens.joinToString("|"))
        .apply()
}

/**
 * The watched share (0 to 1) saved under "progress_<token>", the key clearContinueWatching removes;
 * 0 when none is saved.
 */
internal fun getContinueProgress(context: Context, token: String): Float =
    context.getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE).getFloat("progress_$token", 0f)

/**
 * Removes the token list and the "progress_<token>" entry of each movie currently in the state in
 * one batched edit, then empties the state so the empty block shows without a reload.
 */
private fun clearContinueWatching(
    context: Context,
    moviesState: androidx.compose.runtime.MutableState<List<Movie>>
) {
    val prefs = context.getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE)

    prefs.edit().apply {
        remove(CONTINUE_TOKENS)
        moviesState.value.forEach { movie ->
            remove("progress_${movie.token}")
        }
        apply()
    }

    moviesState.value = emptyList()
}

/**
 * Loads the list in the given scope: it raises the loading flag, fetches all details off the main
 * thread, then sets the list and clears the flag back on the launching dispatcher.
 */
private fun loadContinueWatching(
    coroutineScope: CoroutineScope,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    repository: MovieRepository,
    moviesState: androidx.compose.runtime.MutableState<List<Movie>>
) {
    coroutineScope.launch {
        isLoadingState.value = true

        val loadedMovies = withContext(Dispatchers.IO) {
            val loaded = mutableListOf<Movie>()

            // Tokens are fetched one after another in saved order, so the grid stays
            // most-recent-first; a token whose detail comes back null is skipped without shifting
            // the others.
            for (token in getSavedTokens(context)) {
                val detail = repository.getMovieDetail(token)
                if (detail != null) {
                    loaded.add(detail.toMovie())
                }
            }

            loaded
        }

        // The list is assigned before the flag is cleared, so when loading ends the when block
        // chooses between grid and empty block from the new list.
        moviesState.value = loadedMovies
        isLoadingState.value = false
    }
}

/**
 * Adds three full-size layers to the caller's Box: a dark vertical gradient, a 320 dp red tint
 * fading down from the top, and a faint radial glow centred on the area with an 1100 px radius.
 */
@Composable
private fun ContinuePremiumBackground() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF110304),
                        PremiumBlack,
                        Color.Black
                    )
                )
            )
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        NetflixRed.copy(alpha = 0.18f),
                        Color.Transparent
                    )
                )
            )
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.09f),
                        Color.Transparent
                    ),
                    radius = 1100f
                )
            )
    )
}

/**
 * The title shows the logo tile and two text lines; the back and home icons are always present,
 * while the clear button appears only when count is above zero.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun ContinuePremiumTopBar(
    isTv: Boolean,
    count: Int,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onClear: () -> Unit
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumAllaLogo(
                    size = if (isTv) 42.dp else 34.dp,
                    corner = if (isTv) 13.dp else 10.dp,
                    fontSize = if (isTv) 29.sp else 23.sp
                )

                Spacer(modifier = Modifier.width(10.dp))

                Column {
                    Text(
                        text = "Продолжить просмотр",
                        color = Color.White,
                        fontSize = if (isTv) 25.sp else 19.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "ZalnoVik • сохранённые фильмы и сериалы",
                        color = PremiumMuted,
                        fontSize = if (isTv) 12.sp else 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                BackIcon()
            }
        },
        actions = {
            IconButton(onClick = onHome) {
                HomeIcon()
            }

            if (count > 0) {
                Button(
                    onClick = onClear,
                    modifier = Modifier.padding(end = 8.dp),
                    shape = RoundedCornerShape(100.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NetflixRed),
                    contentPadding = PaddingValues(
                        horizontal = if (isTv) 16.dp else 10.dp,
                        vertical = 8.dp
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Очистить",
                        modifier = Modifier.size(if (isTv) 19.dp else 16.dp),
                        tint = Color.White
                    )

                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        text = "Очистить",
                        color = Color.White,
                        fontSize = if (isTv) 14.sp else 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = 0.94f),
            titleContentColor = Color.White
        )
    )
}

@Composable
private fun BackIcon() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
}

@Composable
private fun HomeIcon() {
    Icon(imageVector = Icons.Default.Home, contentDescription = "Главная", tint = Color.White)
}

/**
 * Full-width block used as the grid's first item: a red accent bar followed by a line filling the
 * remaining width, then the saved count and a hint line.
 */
@Composable
private fun ContinueHeaderBlock(
    isTv: Boolean,
    count: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (isTv) 28.dp else 14.dp,
                end = if (isTv) 28.dp else 14.dp,
                top = if (isTv) 22.dp else 14.dp,
                bottom = if (isTv) 10.dp else 6.dp
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(if (isTv) 58.dp else 42.dp)
                    .height(if (isTv) 4.dp else 3.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(NetflixRed)
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives this line all the row width left after the accent bar and the
            // spacer.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                NetflixRed.copy(alpha = 0.34f),
                                Color.White.copy(alpha = 0.08f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }

        Spacer(modifier = Modifier.height(if (isTv) 18.dp else 12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Сохранено: $count",
                    color = Color.White,
                    fontSize = if (isTv) 24.sp else 18.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = "Здесь то, что вы открывали с главной и можете быстро продолжить",
                    color = PremiumMuted,
                    fontSize = if (isTv) 14.sp else 12.sp,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Poster card in a 2:3 box whose width comes from the grid cell. Focus is tracked locally and
 * drives the border and shadow on every device, while the scale-up and tilt apply only on TV.
 */
@Composable
private fun ContinuePremiumMovieCard(
    movie: Movie,
    isTv: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    val cardRadius = if (isTv) 18.dp else 16.dp
    val cardShape = RoundedCornerShape(cardRadius)
    // Falls back from name to originalName to a fixed placeholder, so the overlay text and the
    // content description are never null.
    val displayName = movie.name ?: movie.originalName ?: "Без названия"

    // Modifier order matters: shadow comes before clip so it is drawn outside the rounded shape,
    // clip precedes background so the fill is rounded, and onFocusChanged sits before focusable so
    // it observes that focusable's state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(if (isFocused && isTv) 1.065f else 1f)
            .graphicsLayer {
                rotationY = if (isFocused && isTv) -5f else 0f
                rotationX = if (isFocused && isTv) 2f else 0f
                // Scaling the camera distance by density keeps the tilt's perspective similar
                // across screen densities.
                cameraDistance = 14f * density
            }
            .shadow(
                elevation = if (isFocused) 28.dp else 12.dp,
                shape = cardShape,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.42f else 0.08f)
            )
            .clip(cardShape)
            .background(Color(0xFF141416))
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = cardShape
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // Crop fills the 2:3 box and trims posters with a different ratio rather than letterboxing
        // them.
        AsyncImage(
            model = movie.poster,
            contentDescription = displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The badges and the title overlay are composed after the image, so they draw above it;
        // both receive this BoxScope for alignment.
        PosterBadges(scope = this, movie = movie, isTv = isTv)
        PosterBottomInfo(scope = this, text = displayName, isTv = isTv)
    }
}

/**
 * Calls PosterRatingBadges with the card's BoxScope in scope, using the large style on TV and
 * never the compact one.
 */
@Composable
private fun PosterBadges(
    scope: BoxScope,
    movie: Movie,
    isTv: Boolean
) {
    with(scope) {
        PosterRatingBadges(
            movie = movie,
            isLarge = isTv,
            isCompact = false
        )
    }
}
/**
 * Pill-shaped label on a dark translucent fill with a coloured outline; the caller supplies any
 * positioning through modifier.
 */
@Composable
private fun PremiumSmallBadge(
    text: String,
    textColor: Color,
    borderColor: Color,
    isTv: Boolean,
    modifier: Modifier = Modifier
) {
    val badgeShape = RoundedCornerShape(100.dp)

    Box(
        modifier = modifier
            .clip(badgeShape)
            .background(Color.Black.copy(alpha = 0.78f))
            .border(1.dp, borderColor, badgeShape)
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
 * Adds two children to the card's Box, a bottom gradient band and the title over it; both align
 * through the passed BoxScope, because align is only available in that scope.
 */
@Composable
private fun PosterBottomInfo(
    scope: BoxScope,
    text: String,
    isTv: Boolean
) {
    Box(
        modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
            .fillMaxWidth()
            .height(if (isTv) 72.dp else 66.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.80f),
                        Color.Black.copy(alpha = 0.97f)
                    )
                )
            )
    )

    // The title is limited to two lines and ellipsized; since it is composed after the band, it
    // draws on top of the gradient.
    Text(
        text = text,
        color = Color.White,
        fontSize = if (isTv) 13.sp else 12.sp,
        fontWeight = FontWeight.Black,
        lineHeight = if (isTv) 16.sp else 15.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth()
            .padding(
                horizontal = if (isTv) 9.dp else 8.dp,
                vertical = if (isTv) 10.dp else 9.dp
            )
    )
}

/**
 * Centred logo tile, red spinner and caption, shown while isLoading is true.
 */
@Composable
private fun ContinueLoadingBlock(isTv: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PremiumAllaLogo(
                size = if (isTv) 86.dp else 70.dp,
                corner = if (isTv) 24.dp else 20.dp,
                fontSize = if (isTv) 54.sp else 44.sp
            )

            Spacer(modifier = Modifier.height(20.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(if (isTv) 54.dp else 42.dp),
                color = NetflixRed
            )

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = "Загружаем список...",
                color = PremiumMuted,
                fontSize = if (isTv) 16.sp else 13.sp
            )
        }
    }
}

/**
 * Shown once loading has finished with no movies; its button runs the same home navigation as the
 * top bar.
 */
@Composable
private fun ContinueEmptyBlock(
    isTv: Boolean,
    onHome: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        PremiumAllaLogo(
            size = if (isTv) 96.dp else 76.dp,
            corner = if (isTv) 26.dp else 22.dp,
            fontSize = if (isTv) 62.sp else 48.sp
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "Пока нечего продолжать",
            color = Color.White,
            fontSize = if (isTv) 28.sp else 21.sp,
            fontWeight = FontWeight.Black
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Откройте фильм или сериал с главной, и он появится здесь",
            color = PremiumMuted,
            fontSize = if (isTv) 17.sp else 13.sp,
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(26.dp))

        Button(
            onClick = onHome,
            modifier = Modifier.size(
                width = if (isTv) 230.dp else 180.dp,
                height = if (isTv) 58.dp else 50.dp
            ),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NetflixRed)
        ) {
            Text(
                text = "На главную",
                color = Color.White,
                fontSize = if (isTv) 18.sp else 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Square logo tile of the given size, built from a tinted shadow, a rounded clip, a dark radial
 * fill and a thin red border, then the letter with a gloss overlay.
 */
@Composable
private fun PremiumAllaLogo(
    size: androidx.compose.ui.unit.Dp,
    corner: androidx.compose.ui.unit.Dp,
    fontSize: androidx.compose.ui.unit.TextUnit
) {
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(corner),
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(corner))
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF3A0000),
                        Color(0xFF120000),
                        Color(0xFF050505)
                    ),
                    radius = 120f
                )
            )
            .border(
                width = 1.dp,
                color = NetflixRed.copy(alpha = 0.58f),
                shape = RoundedCornerShape(corner)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )

        // matchParentSize sizes this overlay to the tile without affecting how the tile is
        // measured; composed after the letter, it shades over it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}

/**
 * Copies the listed fields from a detail into a list item; Movie parameters not passed here keep
 * their defaults.
 */
private fun MovieDetail.toMovie(): Movie {
    return Movie(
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
        trailerUrl = trailerUrl
    )
}

/**
 * Renders the card for items[index] as a callable object; index must be within items, or the
 * lookup throws.
 */
internal class ContinueWatchingItem(
    private val items: List<Movie>,
    private val isTv: Boolean,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = items[index]
        // remember, keyed on navController and movie, keeps the same click lambda across
        // recompositions until either changes; the click opens movie/<token> rather than a player
        // route.
        ContinuePremiumMovieCard(
            movie = movie,
            isTv = isTv,
            onClick = remember(navController, movie) {
                { navController.navigate("movie/${movie.token}") }
            }
        )
    }
}

// Tokens whose details are missing or fail to load are skipped.
internal suspend fun loadSavedMovies(
    context: Context,
    repository: MovieRepository
): List<Movie> = getSavedTokens(context)
    .mapNotNull {
        // Fetches in saved order in the caller's coroutine context, with no dispatcher switch
        // here; an exception for one token yields null for it, and the remaining tokens are still
        // loaded.
        try {
            repository.getMovieDetail(it)?.toMovie()
        } catch (e: Exception) {
            null
        }
    }
