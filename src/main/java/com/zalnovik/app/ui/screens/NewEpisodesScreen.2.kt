/*
 * Shows a grid of recently released episodes. It asks the view model for a week of episodes, drops
 * rows that have no movie token or repeat one, and passes the list to the scaffold content with a
 * column count and spacing chosen by device class. Two effects run alongside. One fetches average
 * ratings for up to 40 distinct tokens into file-level maps. On TV, the other moves focus to the
 * first card once, after the list first fills.
 */
package com.zalnovik.app.ui.screens

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.viewmodel.NewEpisodesViewModel
import kotlinx.coroutines.delay

// This excerpt is the middle part of the NewEpisodesScreen file. It holds the main screen composable,
// which loads episodes, sizes its layout for phone, tablet and TV, and runs the rating and focus effects.
// Members used here and declared in other parts:
//   private fun episodesList(state: State<List<NewEpisode>>): List<NewEpisode>
//   private fun isInitialFocusRequested(state: MutableState<Boolean>): Boolean
//   private fun setInitialFocusRequested(state: MutableState<Boolean>, value: Boolean)
//   @Composable private fun NewEpisodesContent(isTv: Boolean, controller: NavController)
//   @Composable private fun NewEpisodesScaffoldContent(list: List<NewEpisode>, isTv: Boolean, controller: NavController, columns: Int, horizontalPadding: Dp, verticalSpacing: Dp, loading: State<Boolean>, firstCardFocusRequester: FocusRequester, paddingValues: PaddingValues)

private val PremiumBlack = Color(0xFF050506)
/**
 * Kept at file level, so ratings outlive recomposition and leaving the screen, and every instance
 * of the screen shares one cache keyed by trimmed movie token.
 */
private val episodeCommonRatingCache = mutableStateMapOf<String, Double>()
/**
 * Set only together with a cached rating, so a token counts as loaded only when a positive average
 * arrived.
 */
private val episodeCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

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
                            tmdbId = token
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
