/*
 * Fetches and caches average ratings for episode tokens, and builds list keys for new episodes.
 * The two module-level snapshot maps are shared by every caller of the composable, so a rating
 * fetched once serves all screens until the process ends.
 */
package com.zalnovik.app.ui.screens

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.ui.theme.NetflixRed
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.viewmodel.NewEpisodesViewModel
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumGold = Color(0xFFD6A84F)
private val PremiumViolet = Color(0xFF7C4DFF)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)
/**
 * Snapshot state map, so writes from the effect recompose any reader. Only positive ratings are
 * ever stored.
 */
private val episodeCommonRatingCache = mutableStateMapOf<String, Double>()
private val episodeCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

@Composable
private fun rememberEpisodeCommonRating(token: String): Double? {
    val cleanToken = token.trim()

    LaunchedEffect(cleanToken) {
        if (cleanToken.isBlank()) return@LaunchedEffect
        // A cached positive rating skips fetching, while a zero or missing entry falls through to
        // the retries.
        if ((episodeCommonRatingCache[cleanToken] ?: 0.0) > 0.0) {
            episodeCommonRatingLoaded[cleanToken] = true
            return@LaunchedEffect
        }

        // Up to four attempts, waiting a little longer before each retry.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // A thrown exception or a non-positive average both count as a miss. Retries wait 350,
            // 700 and 1050 ms.
            val aggregateRating = runCatching {
                RatingsManager.getRating(cleanToken)?.averageRating?.takeIf { it > 0.0 }
            }.getOrNull()

            if (aggregateRating != null) {
                episodeCommonRatingCache[cleanToken] = aggregateRating
                episodeCommonRatingLoaded[cleanToken] = true
                return@LaunchedEffect
            }
        }

        // After four misses nothing is cached, so a later launch with this token tries again.
        episodeCommonRatingLoaded.remove(cleanToken)
    }

    // Null until the effect stores a rating.
    return episodeCommonRatingCache[cleanToken]
}

/**
 * The index keeps keys distinct when items share token, season and episode. For example, index 3,
 * token "abc", season 2, episode 5 gives "new_episode_3_abc_2_5".
 */
private fun newEpisodeUniqueKey(index: Int, episode: NewEpisode): String {
    val token = episode.movieToken.trim().ifBlank { "no_token" }
    return "new_episode_${index}_${token}_${episode.lastSeason}_${episode.lastEpisode}"
}

/*
 * Shows a grid of recently released episodes. It asks the view model for a week of episodes, drops
 * rows that have no movie token or repeat one, and passes the list to the scaffold content with a
 * column count and spacing chosen by device class. Two effects run alongside. One fetches average
 * ratings for up to 40 distinct tokens into file-level maps. On TV, the other moves focus to the
 * first card once, after the list first fills.
 */
@Composable
fun NewEpisodesScreen(
    controller: NavController,
    model: NewEpisodesViewModel = viewModel()
) {
    val episodesState = model.episodes.collectAsState()
    val isLoading = model.isLoading.collectAsState()
    val configuration = LocalConfiguration.current
    val context = LocalContext.current

    // Either the leanback feature or a television UI mode counts as TV, and every size class below
    // depends on this check.
    val isTv =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                ((configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                        Configuration.UI_MODE_TYPE_TELEVISION)

    // A smallest width of 600 dp marks a tablet. A TV is never a tablet, so the TV and tablet
    // branches below never overlap.
    val isTablet = !isTv && configuration.smallestScreenWidthDp >= 600
    val isTabletLandscape =
        isTablet &&
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val isSmallTv =
        isTv && configuration.screenWidthDp < 960

    val isLargeTv =
        isTv && configuration.screenWidthDp >= 960

    val firstCardFocusRequester =
        remember {
            FocusRequester()
        }

    val hasRequestedFocus =
        remember {
            mutableStateOf(false)
        }

    // Tablet landscape is a subset of tablet, so it must be tested before isTablet. For example, a
    // TV 1280 dp wide gets 6 columns, one 900 dp wide gets 5, a landscape tablet gets 8 and a
    // phone gets 2.
    val columns =
        when {
            isLargeTv -> 6
            isSmallTv -> 5
            isTabletLandscape -> 8
            isTablet -> 4
            else -> 2
        }

    val contentPadding =
        when {
            isLargeTv -> 18.dp
            isSmallTv -> 14.dp
            isTabletLandscape -> 8.dp
            isTablet -> 12.dp
            else -> 12.dp
        }

    val verticalSpacing =
        when {
            isLargeTv -> 28.dp
            isSmallTv -> 22.dp
            isTabletLandscape -> 14.dp
            isTablet -> 16.dp
            else -> 14.dp
        }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.loadNewEpisodes(
            days = 7,
            limit = 50
        )
    }

    val rawEpisodes =
        episodesList(episodesState)

    // Recomputed only when the collected list changes. Tokens are trimmed for both the blank check
    // and the key, so " abc " and "abc" with season 2, episode 5 collapse into the first of those
    // rows.
    val episodes =
        remember(rawEpisodes) {
            rawEpisodes
                .filter {
                    it.movieToken
                        .trim()
                        .isNotBlank()
                }
                .distinctBy {
                    "${it.movieToken.trim()}_${it.lastSeason}_${it.lastEpisode}"
                }
        }

    // Restarts whenever the filtered list changes, which cancels any fetch still in progress.
    LaunchedEffect(episodes) {
        episodes
            .asSequence()
            .map {
                it.movieToken.trim()
            }
            .filter {
                it.isNotBlank()
            }
            .distinct()
            .take(40)
            .forEachIndexed { index, token ->
                if (episodeCommonRatingCache[token] == null) {
                    // Pauses 120 ms before an uncached token at index 8, 16, 24 or 32, spreading
                    // out up to 40 requests. Cached tokens neither fetch nor pause.
                    if (index > 0 && index % 8 == 0) {
                        delay(120)
                    }

                    // A thrown error, a null result or a non-positive average all leave the token
                    // uncached, so it is fetched again the next time this effect runs.
                    runCatching {
                        RatingsManager.getRating(
                            movieToken = token
                        )
                    }.getOrNull()
                        ?.averageRating
                        ?.takeIf {
                            it > 0.0
                        }
                        ?.let { average ->
                            episodeCommonRatingCache[token] = average
                            episodeCommonRatingLoaded[token] = true
                        }
                }
            }
    }

    // Keyed on the episode count, so it re-runs when the list first fills. The remembered flag is
    // set before the delay, so later runs return early even if this one is cancelled.
    LaunchedEffect(
        isTv,
        episodes.size
    ) {
        if (!isTv ||
            episodes.isEmpty() ||
            isInitialFocusRequested(hasRequestedFocus)
        ) {
            return@LaunchedEffect
        }

        setInitialFocusRequested(
            state = hasRequestedFocus,
            value = true
        )

        try {
            // The 350 ms wait gives the grid time to place the first card before focus is
            // requested.
            delay(350)

            firstCardFocusRequester.requestFocus()
        } catch (e: Exception) {
        }
    }

    // The scaffold's padding values are passed on to the content, which sits below the top bar.
    Scaffold(
        containerColor = PremiumBlack,

        topBar = {
            NewEpisodesContent(
                isTv = isTv,
                controller = controller
            )
        }
    ) { paddingValues ->
        NewEpisodesScaffoldContent(
            list = episodes,
            isTv = isTv,
            controller = controller,
            columns = columns,
            horizontalPadding = contentPadding,
            verticalSpacing = verticalSpacing,
            loading = isLoading,
            firstCardFocusRequester = firstCardFocusRequester,
            paddingValues = paddingValues
        )
    }
}

private fun episodesList(state: State<List<NewEpisode>>): List<NewEpisode> = state.value

private fun isInitialFocusRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setInitialFocusRequested(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// The top bar slot: back goes up, home pops back to the existing home entry.
@Composable
private fun NewEpisodesContent(isTv: Boolean, controller: NavController) {
    val onBack: () -> Unit = remember(controller) { { controller.navigateUp() } }
    val onHome: () -> Unit = remember(controller) { { controller.navigate("home") { popUpTo("home") { inclusive = false } } } }
    PremiumNewEpisodesTopBar(compact = isTv, onBack = onBack, onHome = onHome)
}

/**
 * Loading view while nothing is there to show (a reload over a filled list keeps the grid), the
 * empty state, or the grid under a full-width header.
 */
@Composable
private fun NewEpisodesScaffoldContent(
    list: List<NewEpisode>,
    isTv: Boolean,
    controller: NavController,
    columns: Int,
    horizontalPadding: Dp,
    verticalSpacing: Dp,
    loading: State<Boolean>,
    firstCardFocusRequester: FocusRequester,
    paddingValues: PaddingValues
) {
    Box(Modifier.fillMaxSize().background(PremiumBlack).padding(paddingValues)) {
        PremiumNewEpisodesBackground()

        if (loading.value && list.isEmpty()) {
            PremiumNewEpisodesLoading(tv = isTv)
        } else if (list.isEmpty()) {
            PremiumNewEpisodesEmpty(large = isTv, onClick = remember(controller) { { controller.navigate("home") { popUpTo("home") { inclusive = false } } } })
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    end = horizontalPadding,
                    top = if (!isTv) 12.dp else 18.dp,
                    bottom = if (isTv) 36.dp else 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing),
                horizontalArrangement = Arrangement.spacedBy(verticalSpacing),
            ) {
                item(key = "new_episodes_header", span = { GridItemSpan(maxLineSpan) }) {
                    PremiumNewEpisodesHeader(isLarge = isTv, count = list.size)
                }
                val itemContent = NewEpisodeItemContent(list, controller, isTv, firstCardFocusRequester)
                // Called on the class itself: the Compose compiler gives a class no bridge for the function type.
                items(list.size, key = { index -> newEpisodeUniqueKey(index, list[index]) }) { index -> itemContent.invoke(this, index) }
            }
        }
    }
}

/*
 * Builds the top app bar for the new episodes screen, with a logo and two-line title in the
 * middle, a back button on the left and a home button on the right. One compact flag picks every
 * size, and the two callbacks come straight from the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PremiumNewEpisodesTopBar(
    compact: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With compact true the sizes are larger, 42×13 dp at 29 sp, against 34×10 dp at
                // 23 sp when it is false.
                PremiumAllaLogo(size = if (compact) 42.dp else 34.dp, radius = if (compact) 13.dp else 10.dp, fontSize = if (compact) 29.sp else 23.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    // One line with an ellipsis keeps the title from wrapping and growing the
                    // bar's height.
                    Text("Новые серии", color = Color.White, fontSize = if (compact) 25.sp else 19.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("ZalnoVik • свежие эпизоды сериалов", color = PremiumMuted, fontSize = if (compact) 12.sp else 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        navigationIcon = { PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", compact, onBack) },
        actions = { PremiumTopIconButton(Icons.Default.Home, "Главная", compact, onHome) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black.copy(alpha = 0.94f), titleContentColor = Color.White)
    )
}

/*
 * Builds the styling pieces for the new-episodes screen: a square icon button that lights up gold
 * when it gains focus, and a layered gradient backdrop. The button keeps its own focus flag, and
 * every visual property (size scale, glow, fill, border, icon tint) is picked from that flag on
 * each recomposition. The backdrop emits several full-size or edge-anchored boxes, one after
 * another, each painting one gradient. Later boxes paint over earlier ones.
 */
/**
 * With large set, the button is 46dp with a 26dp icon and grows when focused. Otherwise it is 40dp
 * with a 22dp icon and never scales.
 */
@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    large: Boolean,
    onClick: () -> Unit
) {
    // Held only while the button stays in composition, and written solely by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    val size = if (large) 46.dp else 40.dp
    val shape = RoundedCornerShape(14.dp)
    val borderColor = if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f)

    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(size)
            .scale(if (focused && large) 1.06f else 1f)
            .shadow(
                elevation = if (focused) 16.dp else 0.dp,
                shape = shape,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.48f else 0f)
            )
            .clip(shape)
            .background(
                if (focused) Color.White.copy(alpha = 0.12f)
                else Color.White.copy(alpha = 0.055f)
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = borderColor,
                shape = shape
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (large) 26.dp else 22.dp),
            tint = if (focused) PremiumFocus else Color.White
        )
    }
}

/**
 * Each box is a separate child, so the layers overlap only when the caller places this inside a
 * Box; in a Column or Row they would line up instead.
 */
@Composable
private fun PremiumNewEpisodesBackground() {
    // Base layer, a top-to-bottom fade from a dark red-black to pure black.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF120203),
                        Color(0xFF070708),
                        Color.Black
                    )
                )
            )
    )

    // A red tint over the top 380dp that fades to transparent at its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(380.dp)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.26f),
                        Color(0xFF160203).copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )

    // No center is given, so the glow sits in the middle of the box. The radius is in pixels, not
    // dp, so it covers less of the screen on denser displays.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.13f),
                        Color.Transparent
                    ),
                    radius = 1180f
                )
            )
    )

    // A fainter and tighter gold glow that uses the same default center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        PremiumGold.copy(alpha = 0.075f),
                        Color.Transparent
                    ),
                    radius = 760f
                )
            )
    )

    // Darkens a 360dp strip along the leading edge, fading from 76% black to transparent.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.76f),
                        Color.Black.copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
}

/*
 * Draws the decorative header for a list of recent episodes as one private, stateless composable
 * that keeps no state between calls. The isLarge flag is checked first and selects the larger size
 * everywhere. When it is false, the two title texts also read the current screen width in dp to
 * choose their font size. The caller's count is used in only one place: it is appended to the
 * subtitle.
 */
// Premium header of the new episodes screen: accent bars, gradients and the two
// title lines, with sizes that depend on the layout flag and the screen width.
@Composable
private fun PremiumNewEpisodesHeader(
    isLarge: Boolean,
    count: Int,
) {
    // Each outer padding has two sizes, chosen by isLarge. The bottom padding is the largest, 14
    // or 10 dp, which separates the header from whatever the caller places below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (isLarge) 4.dp else 2.dp,
                top = if (isLarge) 8.dp else 4.dp,
                end = if (isLarge) 4.dp else 2.dp,
                bottom = if (isLarge) 14.dp else 10.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 100 dp corner radius is far more than half the 3 or 4 dp height, so both ends of
            // this short red bar are fully rounded.
            Box(
                modifier = Modifier
                    .width(if (isLarge) 54.dp else 38.dp)
                    .height(if (isLarge) 4.dp else 3.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(NetflixRed)
            )

            Spacer(modifier = Modifier.width(if (isLarge) 12.dp else 8.dp))

            // weight(1f) gives this hairline whatever width the row has left after the accent bar
            // and the spacer. Its gradient fades from translucent red to transparent at the right
            // edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                NetflixRed.copy(alpha = 0.32f),
                                Color.White.copy(alpha = 0.07f),
                                Color.Transparent,
                            )
                        )
                    )
            )
        }

        Spacer(modifier = Modifier.height(if (isLarge) 8.dp else 6.dp))

        // This faint glow strip spans the full width and is 18 or 12 dp tall. Every stop in its
        // gradient is partly transparent, so it only tints the background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isLarge) 18.dp else 12.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            NetflixRed.copy(alpha = 0.14f),
                            PremiumGold.copy(alpha = 0.08f),
                            Color.White.copy(alpha = 0.025f),
                            Color.Transparent,
                        )
                    )
                )
        )

        Spacer(modifier = Modifier.height(if (isLarge) 12.dp else 8.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isLarge) 12.dp else 8.dp),
        ) {
            // This vertical bar is 46 or 34 dp tall and is centred against the two title lines.
            // Its colour runs from gold at the top, through red, to translucent violet.
            Box(
                modifier = Modifier
                    .width(if (isLarge) 5.dp else 4.dp)
                    .height(if (isLarge) 46.dp else 34.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                PremiumGold,
                                NetflixRed,
                                PremiumViolet.copy(alpha = 0.72f),
                            )
                        )
                    )
            )

            Column {
                // The branches are checked in order, so isLarge wins whatever the screen width. If
                // it is false, a width of 600 dp or more gives 28 sp, a width under 390 dp gives
                // 21 sp, and anything else gives 24 sp. For example, a 411 dp phone gets 24 sp and
                // a 360 dp phone gets 21 sp.
                Text(
                    "НОВЫЕ СЕРИИ",
                    color = Color.White,
                    fontSize = if (isLarge) {
                        34.sp
                    } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                        28.sp
                    } else if (LocalConfiguration.current.screenWidthDp < 390) {
                        21.sp
                    } else {
                        24.sp
                    },
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.6.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(modifier = Modifier.height(if (isLarge) 4.dp else 2.dp))

                // The subtitle uses the same width breakpoints with sizes of 14, 13, 10 and 11 sp.
                // The count is interpolated as given, so zero shows as 0. With one line and an
                // ellipsis, a narrow screen can truncate the end of the line, which is where the
                // count sits.
                Text(
                    text = "Свежие эпизоды за последние 7 дней • $count",
                    color = PremiumMuted,
                    fontSize = if (isLarge) {
                        14.sp
                    } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                        13.sp
                    } else if (LocalConfiguration.current.screenWidthDp < 390) {
                        10.sp
                    } else {
                        11.sp
                    },
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Draws a 2:3 poster card for one new episode that can take focus and be clicked. A remembered
 * `focused` flag, updated by `onFocusChanged`, drives the card's scale, tilt, shadow and border,
 * and is also passed to the bottom info. The Box stacks its layers in order: the poster image, a
 * diagonal sheen, an inset red hairline, a gold and red accent line at the top, and then the
 * badges and bottom info. Those last two are drawn by helpers that receive this BoxScope. The
 * rating comes from `rememberEpisodeCommonRating`, keyed by the episode's `movieToken`.
 */
/**
 * isLarge picks the corner radius (18dp or 16dp) and turns on the focus scale and tilt. A non-null
 * focusRequester lets the caller move focus onto this card.
 */
@Composable
fun NewEpisodeCardVerticalPremium(
    episode: NewEpisode,
    onClick: () -> Unit,
    isLarge: Boolean = true,
    focusRequester: FocusRequester? = null
) {
    // Set to true when the card itself or any child holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (isLarge) 18.dp else 16.dp)
    // A null movieName becomes an empty string, so both the content description and the bottom
    // info receive "".
    val name = episode.movieName.orEmpty()
    val imdb = rememberEpisodeCommonRating(episode.movieToken)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .scale(if (focused && isLarge) 1.07f else 1f)
            // Slight 3D tilt of large cards while focused
            .graphicsLayer {
                // Multiplying by density keeps the perspective the same across screen densities.
                // The rotations below are in degrees and apply only to large focused cards.
                cameraDistance = 14f * density
                rotationY = if (focused && isLarge) -5f else 0f
                rotationX = if (focused && isLarge) 2f else 0f
            }
            .shadow(
                elevation = if (focused) 30.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // The gallery icon shows while the image loads, and the report icon shows if loading
        // fails. Crop fills the 2:3 frame completely.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(episode.moviePoster)
                .crossfade(true)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .build(),
            contentDescription = name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The sheen runs from a faint white at the top-left to a light dark shade at the
        // bottom-right.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = 0.055f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.12f)
                        )
                    )
                )
        )

        // The hairline is inset 2dp, so its radius shrinks by 2dp to follow the outer curve (18
        // becomes 16, 16 becomes 14). The floor keeps it at least 1dp.
        Box(
            Modifier
                .matchParentSize()
                .padding(2.dp)
                .border(
                    1.dp,
                    NetflixRed.copy(alpha = 0.11f),
                    RoundedCornerShape(((if (isLarge) 18.dp else 16.dp) - 2.dp).coerceAtLeast(1.dp))
                )
        )

        // A 1dp line across the middle 76% of the top edge, fading to transparent at both ends.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(0.76f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            PremiumGold.copy(alpha = 0.38f),
                            NetflixRed.copy(alpha = 0.32f),
                            Color.Transparent
                        )
                    )
                )
        )

        // Passing the BoxScope lets the helper align the badges inside the card.
        EpisodeTopBadges(
            episode.lastSeason,
            episode.lastEpisode,
            imdb,
            isLarge
        )
        // Drawn last, so it sits above every other layer.
        EpisodeBottomInfo(this, name, isLarge, focused)
    }
}

/*
 * Builds pieces of a new-episodes screen: an overlay that sits at the bottom of an episode card
 * and a centered loading state. Both take a tv flag that picks slightly larger sizes and spacing.
 * EpisodeBottomInfo takes the card's BoxScope so it can align its children inside the caller's
 * Box. It draws the shade before the text column, so the title and bar paint on top of the
 * gradient.
 */
// Gradient shade and title with a small progress bar at the bottom of an episode card.
@Composable
private fun EpisodeBottomInfo(
    scope: BoxScope,
    title: String,
    tv: Boolean,
    focused: Boolean = false
) {
    // Gradient shade 72 dp tall on TV and 66 dp otherwise, fading from clear to almost opaque
    // black so the white title stays readable over any artwork.
    Box(
        modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
            .fillMaxWidth()
            .height(if (tv) 72.dp else 66.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(0.80f),
                        Color.Black.copy(0.97f)
                    )
                )
            )
    )

    // Uses the same bottom edge as the shade, so the title and bar stay inside the darkened area.
    Column(
        modifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth()
            .padding(horizontal = if (tv) 9.dp else 8.dp, vertical = if (tv) 10.dp else 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Limited to two lines with an ellipsis so long titles cannot grow past the shade's fixed
        // height.
        Text(
            text = title,
            color = Color.White,
            fontSize = if (tv) 13.sp else 12.sp,
            lineHeight = if (tv) 16.sp else 15.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(5.dp))

        // Grey track spanning 70% of the card width, rounded by the large corner radius that clips
        // it to a pill shape.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.70f)
                .height(if (tv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color.White.copy(0.24f))
        ) {
            // The fill is a constant 0.42 of the track's width, which is about 29% of the card
            // (0.70 × 0.42), and it fills the track's full 2–3 dp height.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.42f)
                    .background(if (focused) PremiumFocus else NetflixRed)
            )
        }
    }
}


/**
 * Full-size centered column of logo, spinner and caption, scaled up when tv is true.
 */
@Composable
private fun PremiumNewEpisodesLoading(tv: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PremiumAllaLogo(
                size = if (tv) 86.dp else 70.dp,
                radius = if (tv) 24.dp else 20.dp,
                fontSize = if (tv) 54.sp else 44.sp
            )

            Spacer(Modifier.height(20.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(if (tv) 54.dp else 42.dp),
                color = NetflixRed
            )

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Загружаем новые серии...",
                color = PremiumMuted,
                fontSize = if (tv) 16.sp else 13.sp
            )
        }
    }
}

/*
 * Draws the empty state shown when there are no new episodes: a centred column with the logo, a
 * heading, a muted hint and a rounded button that calls back on click. The single large flag flows
 * from the column into the button and picks every size, spacing and font size from two fixed sets.
 * The button keeps its own focus flag, which drives its scale, glow and border so it stands out
 * under remote or keyboard focus.
 */
@Composable
private fun PremiumNewEpisodesEmpty(
    large: Boolean,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // All three sizes come from the large flag, for example 96.dp, 26.dp and 62.sp when large
        // and 76.dp, 22.dp and 48.sp otherwise.
        PremiumAllaLogo(if (large) 96.dp else 76.dp, if (large) 26.dp else 22.dp, if (large) 62.sp else 48.sp)
        Spacer(Modifier.height(24.dp))
        Text("Новых серий пока нет", color = Color.White, fontSize = if (large) 28.sp else 21.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        // The hint is capped at two lines so a narrow screen cannot push the button down with
        // extra text.
        Text("Когда появятся свежие эпизоды, они будут здесь", color = PremiumMuted, fontSize = if (large) 17.sp else 13.sp, maxLines = 2)
        Spacer(Modifier.height(26.dp))
        PremiumHomeButton(large = large, onClick = onClick)
    }
}

@Composable
private fun PremiumHomeButton(large: Boolean, onClick: () -> Unit) {
    // Focus is local remembered state and is lost when the button leaves composition.
    var focused by remember { mutableStateOf(false) }

    // Modifier order matters: scale comes before shadow so the glow grows with the button, and
    // clip comes before background so the red fill takes the rounded shape. The 1.05 zoom applies
    // only when focused and large. When unfocused the shadow has zero elevation and zero alpha, so
    // no glow shows. Padding comes last, so the click area covers the whole pill.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .scale(if (focused && large) 1.05f else 1f)
            .shadow(
                elevation = if (focused) 18.dp else 0.dp,
                shape = RoundedCornerShape(100.dp),
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0f)
            )
            .clip(RoundedCornerShape(100.dp))
            .background(NetflixRed)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) PremiumFocus else NetflixRed,
                shape = RoundedCornerShape(100.dp)
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() }
            .padding(horizontal = if (large) 20.dp else 15.dp, vertical = if (large) 12.dp else 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Home, contentDescription = "Главная", modifier = Modifier.size(if (large) 20.dp else 18.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text("На главную", color = Color.White, fontSize = if (large) 15.sp else 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

/*
 * Draws a rounded badge with a centered red letter. One shape is shared by the shadow, clip and
 * border so all three follow the same outline. Children of the Box stack in order, so the gloss
 * overlay is drawn over the letter as well as the background.
 */
// Red "A" badge on a dark radial background, with a glossy vertical overlay on top.
@Composable
private fun PremiumAllaLogo(
    size: Dp,
    radius: Dp,
    fontSize: TextUnit
) {
    val shape = RoundedCornerShape(radius)

    // Shadow comes before clip so the clip does not cut the shadow off; background and border come
    // after clip, so they take the rounded corners. The radial radius of 120f is in pixels and
    // does not scale with size; by default the gradient is centered on the box and clamps to its
    // last color beyond that radius.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(shape)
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
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // fontSize is set by the caller apart from size, so the caller must keep the letter inside
        // the badge.
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )

        // matchParentSize covers the parent without changing how it is measured. Because this
        // overlay is declared after the Text, its highlight and dark bottom also tint the letter.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}

/*
 * Draws three rounded pills over a card inside the caller's Box: a season/episode pill in the
 * top-left corner and, in the top-right corner, a column with a red tag above an optional rating
 * pill. It extends BoxScope because each group is placed with align, so it can only be called
 * inside a Box. Every size picks one of two values from isTvBrowseSurface, which makes the pills
 * slightly larger on TV browse surfaces.
 */
// The composable that draws the small badges placed over an episode card
// (episode label, "NEW" tag and rating).


@Composable
private fun BoxScope.EpisodeTopBadges(
    season: Int,
    episode: Int,
    rating: Double?,
    isTvBrowseSurface: Boolean
) {
    // One vertical padding value is shared by all pills, so pills with the same font size have the
    // same height.
    val badgePadding = if (isTvBrowseSurface) 4.dp else 3.dp

    // Modifier order matters here: the first padding sets the gap from the card edge, clip comes
    // before background so the fill is rounded, and the last padding spaces the text inside the
    // border.
    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(if (isTvBrowseSurface) 8.dp else 7.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .border(1.dp, PremiumGold.copy(alpha = 0.50f), RoundedCornerShape(100.dp))
            .padding(
                horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                vertical = badgePadding
            )
    ) {
        Text(
            "S$season • E$episode",
            color = PremiumGold,
            fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }

    // End alignment right-aligns the stacked pills even when their widths differ.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(if (isTvBrowseSurface) 8.dp else 7.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(if (isTvBrowseSurface) 5.dp else 4.dp)
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(100.dp))
                .background(NetflixRed)
                .padding(
                    horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                    vertical = badgePadding
                )
        ) {
            Text(
                "NEW",
                color = Color.White,
                fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }

        // If rating is null, the column holds only the red tag.
        if (rating != null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.Black.copy(alpha = 0.82f))
                    .border(1.dp, PremiumGold.copy(alpha = 0.72f), RoundedCornerShape(100.dp))
                    .padding(
                        horizontal = if (isTvBrowseSurface) 8.dp else 7.dp,
                        vertical = badgePadding
                    )
            ) {
                Text(
                    "★ ${String.format(Locale.US, "%.1f", rating)}",
                    color = PremiumGold,
                    fontSize = if (isTvBrowseSurface) 10.sp else 9.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }
        }
    }
}
