/*
 * Renders the movie search screen for phones, tablets and TV boxes, and keeps it usable by D-pad.
 * SearchScreen owns the state: the query, the saved grid position and the focused card. Its
 * effects start a view-model search whenever the query changes and load the next page near the end
 * of the grid. They also record each new query once in stats, analytics and history, and, on TV,
 * restore scroll and focus after the user returns from a movie. SearchContent only draws the lazy
 * grid (header, then start block, spinner, empty state or results) and reports changes back
 * through the setter lambdas it is given. A process-wide pair of snapshot maps caches positive
 * ratings by trimmed token and is filled by a prefetch over the first results.
 */
package com.zalnovik.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.KeyEvent as AndroidKeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import coil.compose.AsyncImage
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.PosterRatingBadges
import com.zalnovik.app.ui.theme.NetflixRed
import com.zalnovik.app.utils.Analytics
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.utils.SearchHistoryItem
import com.zalnovik.app.utils.SearchHistoryManager
import com.zalnovik.app.utils.StatsManager
import com.zalnovik.app.viewmodel.SearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Public palette for the search screen. The muted and line colors are white at reduced alpha, so
 * they tint whatever background lies beneath them instead of being fixed shades.
 */
val SearchBrandBlack = Color(0xFF050506)
val SearchBrandPanel = Color(0xFF0B0B0E)
val SearchBrandGold = Color(0xFFD6A84F)
val SearchBrandMuted = Color.White.copy(alpha = 0.62f)
val SearchBrandLine = Color.White.copy(alpha = 0.07f)

/**
 * File-private accents. PremiumFocus marks every focused control's border or tint in this file,
 * and PremiumFocusSoft is the same color at 20% alpha, used as the focused fill.
 */
private val PremiumText = Color.White
private val PremiumViolet = Color(0xFF7C4DFF)
private val PremiumGlass = Color.White.copy(alpha = 0.075f)
private val PremiumFocus = Color(0xFFFFD54F)
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Top-level snapshot maps, so they live for the whole process and outlive this screen. Keys are
 * trimmed tokens. Only ratings above zero are ever written, which lets a null lookup mean "not
 * known yet".
 */
private val searchCommonRatingCache = mutableStateMapOf<String, Double>()
/**
 * Set to true whenever a positive rating is stored, and cleared when every retry for a token
 * fails; nothing here reads it back.
 */
private val searchCommonRatingLoaded = mutableStateMapOf<String, Boolean>()

/**
 * Returns a rating to show for a movie right away and, in the background, tries to fill the shared
 * cache. The value the caller gets on the first frame may be null; when the effect later writes
 * the cache, the snapshot write recomposes the caller, which then receives the fetched value.
 */
@Composable
private fun rememberSearchCommonRating(movie: Movie): Double? {
    // Trimmed so the key matches the one used by the grid's de-duplication and by the prefetch
    // effect.
    val token = movie.token.trim()
    // A zero or negative rating counts as missing: averageRating 0.0 becomes null and falls
    // through to the cache or the network.
    val ratingFromMovie = movie.averageRating?.takeIf { it > 0.0 }

    // Keyed on token and rating, so a card that is reused for another movie restarts the lookup,
    // and leaving composition cancels any pending retry delay.
    LaunchedEffect(token, ratingFromMovie) {
        // A blank token has no usable cache key, so nothing is looked up.
        if (token.isBlank()) return@LaunchedEffect

        // The movie's own rating wins and is copied into the cache, so other cards with the same
        // token can reuse it without a request.
        if (ratingFromMovie != null) {
            searchCommonRatingCache[token] = ratingFromMovie
            searchCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        // A positive cached value means an earlier card or the prefetch already succeeded, so no
        // request is made.
        val cached = searchCommonRatingCache[token]
        if (cached != null && cached > 0.0) {
            searchCommonRatingLoaded[token] = true
            return@LaunchedEffect
        }

        // Retry the lookup a few times, waiting a little longer before each new attempt.
        repeat(4) { attempt ->
            if (attempt > 0) delay(350L * attempt)
            // Attempts 0 to 3 wait 0, 350, 700 and 1050 ms first, so a token that never yields a
            // rating gives up after about 2.1 s of waiting plus four calls. A thrown exception or
            // a non-positive rating counts as a miss.
            val fetchedRating = runCatching {
                RatingsManager.getRating(token)?.averageRating?.takeIf { it > 0.0 }
            }.getOrNull()
            if (fetchedRating != null) {
                searchCommonRatingCache[token] = fetchedRating
                searchCommonRatingLoaded[token] = true
                return@LaunchedEffect
            }
        }

        // All attempts missed: the cache is left as it was and the flag is dropped. The effect
        // does not run again until its keys change or the card enters composition anew.
        searchCommonRatingLoaded.remove(token)
    }

    // Does not wait for the effect. The movie's rating is preferred, then whatever the cache holds
    // at this moment.
    return ratingFromMovie ?: searchCommonRatingCache[token]
}

/**
 * Wraps requestFocus, which throws when the requester is not attached to a composed node, for
 * example a card scrolled out of the lazy grid. The result is true when the call returned and
 * false when it threw. True does not prove focus actually moved.
 */
private fun FocusRequester.safeSearchFocus(tag: String = "search_focus"): Boolean {
    return runCatching {
        requestFocus()
        true
    }.getOrDefault(false)
}

/**
 * Builds the lazy-grid key from position, trimmed token and id. For example, index 3, token " abc
 * " and id 42 give "search_movie_3_abc_42". Because the index is part of the key, appending a page
 * keeps earlier keys stable, while reordering the list would change them.
 */
private fun searchMovieKey(index: Int, movie: Movie): String {
    val token = movie.token.trim()
    val uniquePart = token.ifBlank { "no_token" }
    return "search_movie_${index}_${uniquePart}_${movie.id}"
}

/**
 * Entry composable: reads the view model's flows, picks the layout class, owns all screen state
 * and wires the effects described in the file header before handing everything to SearchContent.
 */
@Composable
fun SearchScreen(
    navController: NavController,
    viewModel: SearchViewModel = viewModel()
) {
    // All four are StateFlows collected as Compose state, so a new page, a loading toggle or a new
    // total recomposes the screen and restarts the effects keyed on them.
    val searchResults by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val totalResults by viewModel.totalResults.collectAsState()

    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val screenWidthDp = configuration.screenWidthDp
    // A device counts as TV if it declares the leanback feature or runs in television UI mode.
    // Non-TV devices at least 600 dp wide are tablets. TVs split at 960 dp: a 960 dp wide TV is
    // "large", a 959 dp one "small".
    val isTvDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val isCompactTablet = !isTvDevice && screenWidthDp >= 600
    val isLandscapeTablet = isCompactTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isTvSmall = isTvDevice && screenWidthDp < 960
    val isTvLarge = isTvDevice && screenWidthDp >= 960

    // Saveable values (query, navigation flag, last tracked query, keyboard flag, grid position,
    // focused index, pending restore) survive the screen being composed anew. The plain-remember
    // ones start from their defaults again whenever that happens.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // The running search coroutine, kept so that a new query, the back action or opening a movie
    // can cancel it.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var isVoiceSearchActive by remember { mutableStateOf(false) }
    // One-way latch set by goBackSafe and openMovieSafe. Nearly every effect and callback checks
    // it so that no search, paging or focus work starts during the exit. Since it is not saveable,
    // it starts false again whenever this screen is composed anew.
    var isScreenLeaving by remember { mutableStateOf(false) }
    var navigatedToMovie by rememberSaveable { mutableStateOf(false) }
    // Stays false until TV restoration has finished or found nothing to restore. While it is
    // false, the scroll tracker does not overwrite the saved grid position.
    var restoredAfterBackWithSearch by remember { mutableStateOf(false) }
    // False only on the first query run of a composition. It lets the first run skip the search
    // when the view model still holds results for the restored query.
    var hasRunSearchEffect by remember { mutableStateOf(false) }
    // The query most recently recorded to stats and history. Being saveable, it stops a return
    // from a movie from recording the same query twice.
    var lastTrackedQuery by rememberSaveable { mutableStateOf("") }
    var recentSearches by remember { mutableStateOf<List<SearchHistoryItem>>(emptyList()) }
    var isTvKeyboardVisible by rememberSaveable { mutableStateOf(false) }
    // Grid scroll position captured on pause, on back and before opening a movie. Restoration on
    // TV scrolls back to it.
    var savedGridIndex by rememberSaveable { mutableStateOf(0) }
    var savedGridOffset by rememberSaveable { mutableStateOf(0) }
    // Index into uniqueSearchResults of the last focused card. It is updated on every card focus
    // and used to focus that card again after a return.
    var savedFocusedResultIndex by rememberSaveable { mutableStateOf(0) }
    // Raised on resume after a movie was opened. The TV restoration effect consumes it and lowers
    // it when done.
    var pendingResultFocusAfterBack by rememberSaveable { mutableStateOf(false) }
    // rememberLazyGridState is itself saveable, so the grid keeps its own scroll position as well
    // as the copies kept in savedGridIndex and savedGridOffset.
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The first requester belongs to the search field and the second to the microphone button. The
    // D-pad moves between them through key handlers rather than the default focus search.
    val searchFocusRequester = remember { FocusRequester() }
    val searchActionFocusRequester = remember { FocusRequester() }
    val resultFocusRequester = remember { FocusRequester() }

    // Drops movies whose trimmed token is blank and keeps only the first movie for each trimmed
    // token. For example, tokens [" x", "x", ""] keep only the first movie. It is recomputed only
    // when the view model emits a new list instance. All focus indexes and the paging threshold
    // count positions in this list.
    val uniqueSearchResults = remember(searchResults) {
        searchResults
            .filter { movie ->
                movie.token.trim().isNotBlank()
            }
            .distinctBy { movie ->
                movie.token.trim()
            }
    }

    // Fill the shared rating cache for the first results, pausing every few requests
    LaunchedEffect(uniqueSearchResults) {
        // Restarted, which cancels the previous run, each time the list changes, such as after
        // every loaded page. It walks only the first 30 distinct movies, and entries already
        // cached are skipped, so a restart costs little.
        uniqueSearchResults.asSequence()
            .filter { movie -> movie.token.isNotBlank() }
            .distinctBy { movie -> movie.token }
            .take(30)
            .forEachIndexed { index, movie ->
                val token = movie.token.trim()
                // The movie's own positive rating is copied into the shared cache without a
                // request.
                val knownRating = movie.averageRating?.takeIf { it > 0.0 }
                if (knownRating != null) {
                    searchCommonRatingCache[token] = knownRating
                    searchCommonRatingLoaded[token] = true
                } else if (searchCommonRatingCache[token] == null) {
                    // Index counts every walked movie, not only fetched ones. A fetch at index 6,
                    // 12, 18 or 24 is preceded by a 100 ms pause, so at most four pauses fall in
                    // the 30 entries.
                    if (index > 0 && index % 6 == 0) {
                        delay(100L)
                    }
                    // A failure or a non-positive rating writes nothing, so the next restart of
                    // this effect tries that token again.
                    val fetchedRating = runCatching {
                        RatingsManager.getRating(token)?.averageRating?.takeIf { it > 0.0 }
                    }.getOrNull()
                    if (fetchedRating != null) {
                        searchCommonRatingCache[token] = fetchedRating
                        searchCommonRatingLoaded[token] = true
                    }
                }
            }
    }

    // One requester per unique result, at the same index. The list is rebuilt when the query or
    // the result count changes, so each new page hands every card a fresh requester instance.
    val searchResultFocusRequesters = remember(searchQuery, uniqueSearchResults.size) {
        List(uniqueSearchResults.size) {
            FocusRequester()
        }
    }

    // Order matters: TV is tested before tablets. For example, a 1280 dp TV gets 6 columns, a 900
    // dp TV 5, a landscape tablet 8, a portrait tablet 4 and a phone 2.
    val numberOfColumns = when {
        isTvLarge -> 6
        isTvSmall -> 5
        isLandscapeTablet -> 8
        isCompactTablet -> 4
        else -> 2
    }

    // Gap between cards, and between rows, per layout class.
    val gridSpacing = when {
        isTvLarge -> 18.dp
        isTvSmall -> 14.dp
        isLandscapeTablet -> 10.dp
        isCompactTablet -> 12.dp
        else -> 12.dp
    }

    // Side padding of the grid per layout class; the header receives 0.dp because the grid's
    // content padding already supplies it.
    val horizontalPadding = when {
        isTvLarge -> 28.dp
        isTvSmall -> 22.dp
        isLandscapeTablet -> 18.dp
        isCompactTablet -> 16.dp
        else -> 14.dp
    }

    // Hides the soft keyboard through the window token and lowers the TV keyboard flag. On TV a
    // non-forced call returns before doing anything; every call in this file passes true.
    fun hideKeyboard(force: Boolean) {
        if (isTvDevice && !force) return
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        isTvKeyboardVisible = false
    }

    // Posts to the view so focus is requested after the current frame is handled. Leaving is
    // checked again inside the posted block because it may be set in between. On TV the keyboard
    // is hidden right after focusing, so D-pad focus on the field alone does not open the
    // keyboard.
    fun requestSearchFocusOnly() {
        if (isScreenLeaving) return
        view.post {
            if (isScreenLeaving) return@post
            searchFocusRequester.safeSearchFocus("search_field_focus")
            if (isTvDevice) {
                hideKeyboard(true)
            }
        }
    }

    // Leaves the screen only once, keeping the grid position
    fun goBackSafe() {
        // The latch makes repeated back presses pop the back stack only once.
        if (isScreenLeaving) return
        isScreenLeaving = true
        // The position is copied into saveable state before popping, while the grid is still
        // composed.
        savedGridIndex = gridState.firstVisibleItemIndex
        savedGridOffset = gridState.firstVisibleItemScrollOffset
        searchJob?.cancel()
        hideKeyboard(true)
        // Clearing view focus before popping releases the text field's focus.
        view.clearFocus()
        navController.popBackStack()
    }

    // Always enabled, so the system back key and gesture go through goBackSafe rather than a plain
    // pop.
    BackHandler(enabled = true) {
        goBackSafe()
    }

    // Runs when SearchScreen leaves composition, including on the way to a movie. It stops a
    // search still in flight and closes the keyboard.
    DisposableEffect(Unit) {
        onDispose {
            searchJob?.cancel()
            hideKeyboard(true)
        }
    }

    // Voice result handler. The active flag is cleared whatever the outcome. On success each
    // alternative is trimmed and the first non-blank one replaces the query, which starts a search
    // through the query effect. On cancel the query is unchanged. Either way focus returns to the
    // search field.
    val voiceSearchLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isVoiceSearchActive = false

        if (result.resultCode == Activity.RESULT_OK) {
            val recognizedText = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.firstOrNull()

            if (recognizedText != null) {
                searchQuery = recognizedText
            }
        }

        requestSearchFocusOnly()
    }

    // Restarted, which cancels the previous run and its child job, on every change of the query.
    // Typing "abc" therefore starts three searches, and the first two are cancelled by the ones
    // after them.
    LaunchedEffect(searchQuery) {
        if (isScreenLeaving) return@LaunchedEffect

        if (searchQuery.isNotBlank()) {
            searchJob?.cancel()

            // When the screen is composed anew with a restored query and the view model still
            // holds results, the first run only sets the flag and keeps those results. For
            // example, after returning with "dune" and 20 results, no new search runs. Every later
            // change does search.
            if (hasRunSearchEffect || searchResults.isEmpty()) {
                hasRunSearchEffect = true

                searchJob = launch {
                    if (isScreenLeaving) return@launch
                    viewModel.search(searchQuery)
                }
            } else {
                hasRunSearchEffect = true
            }
        } else {
            // A blank query clears the results and resets every piece of position and restoration
            // state. lastTrackedQuery is reset too, so typing the same query again is recorded
            // again.
            hasRunSearchEffect = true
            viewModel.clearResults()
            savedGridIndex = 0
            savedGridOffset = 0
            savedFocusedResultIndex = 0
            pendingResultFocusAfterBack = false
            restoredAfterBackWithSearch = false
            lastTrackedQuery = ""
        }
    }

    // This runs whenever results or their total change, including extra pages; a query is recorded
    // once, when its first results arrive.
    LaunchedEffect(searchResults, totalResults) {
        // Keyed on results and total, so it also fires for extra pages. Once a query has been
        // recorded it equals lastTrackedQuery, so a second page for "dune" records nothing.
        if (
            !isScreenLeaving &&
            searchResults.isNotEmpty() &&
            searchQuery.isNotBlank() &&
            searchQuery != lastTrackedQuery
        ) {
            lastTrackedQuery = searchQuery
            StatsManager.trackSearch(searchQuery, totalResults)
            Analytics.search(searchQuery)
            // History gets the query with a null token; openMovieSafe later adds it with the
            // chosen movie's token. The local list is re-read so the recent-searches block
            // reflects the addition.
            SearchHistoryManager.addSearch(context, searchQuery, null)
            recentSearches = SearchHistoryManager.getLocalHistory(context)
        }
    }

    // Load the next page once the last visible item nears the end of the results
    LaunchedEffect(gridState, uniqueSearchResults.size, hasMore, isLoading, searchQuery) {
        // Emits the grid index of the last visible item, and grid indexes include the header and
        // the count block. With 40 results and 6 columns, movies occupy grid indexes 2 to 41. A
        // load starts once index 34, the 33rd movie, is visible. Restarting on each key change
        // re-reads the current value, so a load that finishes while the end is still visible leads
        // to the next page.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex == null || isScreenLeaving) return@collect
                if (
                    hasMore &&
                    !isLoading &&
                    searchQuery.isNotBlank() &&
                    lastVisibleIndex >= uniqueSearchResults.size - numberOfColumns
                ) {
                    viewModel.loadMore(searchQuery)
                }
            }
    }

    // Keep the grid position while the user scrolls
    LaunchedEffect(gridState) {
        // Copies the live scroll position into the saved fields, but only after restoration is
        // done and while nothing is pending. Otherwise the top-of-list position right after a
        // return would overwrite the position about to be restored.
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                if (!isScreenLeaving && restoredAfterBackWithSearch && !pendingResultFocusAfterBack) {
                    savedGridIndex = index
                    savedGridOffset = offset
                }
            }
    }

    // On TV, restore scroll position and focus after returning from a movie
    LaunchedEffect(
        pendingResultFocusAfterBack,
        isScreenLeaving,
        uniqueSearchResults.size,
        searchResultFocusRequesters.size
    ) {
        // Restoration runs only on TV, only while the screen is staying, and only with results
        // present; phones rely on the grid state's own saving.
        if (!isTvDevice || isScreenLeaving || uniqueSearchResults.isEmpty()) return@LaunchedEffect

        // Nothing to restore: tracking is simply switched on.
        if (!pendingResultFocusAfterBack) {
            restoredAfterBackWithSearch = true
            return@LaunchedEffect
        }

        // The 320 ms wait gives the returning grid time to lay out its items before scrolling.
        hideKeyboard(true)
        delay(320L)

        val targetIndex = savedGridIndex.coerceAtLeast(0)
        val targetOffset = savedGridOffset.coerceAtLeast(0)

        // The saved index lies beyond the loaded results, so another page is requested first. The
        // early return relies on the effect restarting when uniqueSearchResults.size changes, at
        // which point it tries again.
        if (
            targetIndex >= uniqueSearchResults.size &&
            hasMore &&
            !isLoading &&
            searchQuery.isNotBlank()
        ) {
            viewModel.loadMore(searchQuery)
            delay(600L)
            return@LaunchedEffect
        }

        // Scrolls only when not already at the top, and clamps to the last item the grid holds.
        // For example, a saved index of 50 with 30 grid items scrolls to 29. A failed scroll is
        // ignored.
        if (targetIndex > 0 || targetOffset > 0) {
            val scrollIndex = targetIndex.coerceAtMost(
                (gridState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
            )
            runCatching {
                gridState.scrollToItem(scrollIndex, targetOffset)
            }
        }

        // Gives the scrolled-to cards 180 ms to compose so their focus requesters are attached.
        delay(180L)

        // Clamps the saved index into the requester list. For example, 25 with 20 requesters
        // focuses index 19. With no requesters it becomes 0 and getOrNull yields nothing.
        val focusIndex = savedFocusedResultIndex
            .coerceIn(0, (searchResultFocusRequesters.size - 1).coerceAtLeast(0))
        searchResultFocusRequesters.getOrNull(focusIndex)?.let {
            it.safeSearchFocus("restore_search_result_after_movie")
        }
        // Lowering the flag restarts this effect, which then takes the early branch above.
        // Tracking of the scroll position resumes from here.
        pendingResultFocusAfterBack = false
        restoredAfterBackWithSearch = true
    }

    // Runs once per composition and replaces the recent list with whatever syncHistory returns.
    LaunchedEffect(Unit) {
        recentSearches = SearchHistoryManager.syncHistory(context)
    }

    // On TV with an empty query, the field takes focus 450 ms after the screen appears so the
    // remote has a starting point.
    LaunchedEffect(Unit) {
        if (isTvDevice && !isScreenLeaving && searchQuery.isBlank()) {
            delay(450L)
            requestSearchFocusOnly()
        }
    }

    // On pause the grid position is saved. On resume, a set navigatedToMovie is turned into a
    // pending restoration, and otherwise an empty TV screen refocuses the field. An observer added
    // to an already resumed lifecycle receives events up to ON_RESUME at once, so a freshly
    // composed screen also runs this branch.
    DisposableEffect(lifecycleOwner, isTvDevice) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    savedGridIndex = gridState.firstVisibleItemIndex
                    savedGridOffset = gridState.firstVisibleItemScrollOffset
                }
                Lifecycle.Event.ON_RESUME -> {
                    recentSearches = SearchHistoryManager.getLocalHistory(context)
                    // The flag is saveable, so it survives the screen being composed anew and
                    // marks a return from a movie opened here.
                    if (navigatedToMovie) {
                        navigatedToMovie = false
                        pendingResultFocusAfterBack = true
                        restoredAfterBackWithSearch = false
                    } else if (isTvDevice && searchQuery.isBlank()) {
                        scope.launch {
                            requestSearchFocusOnly()
                        }
                    }
                }
                else -> Unit
            }
        }
        // The observer is removed on dispose and re-added when the lifecycle owner or TV flag
        // changes, so only one observer is registered at a time.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Phones and tablets get a top bar with a back button. On TV there is none, and back is
    // handled by BackHandler.
    Scaffold(
        containerColor = SearchBrandBlack,
        topBar = {
            if (!isTvDevice) {
                SearchTopBar(onBack = { goBackSafe() })
            }
        }
    ) { paddingValues ->
        SearchContent(
            paddingValues = paddingValues,
            context = context,
            numberOfColumns = numberOfColumns,
            gridSpacing = gridSpacing,
            horizontalPadding = horizontalPadding,
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            isLoading = isLoading,
            totalResults = totalResults,
            isTvDevice = isTvDevice,
            isTvKeyboardVisible = isTvKeyboardVisible,
            searchFocusRequester = searchFocusRequester,
            searchActionFocusRequester = searchActionFocusRequester,
            resultFocusRequester = resultFocusRequester,
            searchResultFocusRequesters = searchResultFocusRequesters,
            uniqueSearchResults = uniqueSearchResults,
            recentSearches = recentSearches,
            gridState = gridState,
            savedGridIndex = savedGridIndex,
            savedGridOffset = savedGridOffset,
            savedFocusedResultIndex = savedFocusedResultIndex,
            pendingResultFocusAfterBack = pendingResultFocusAfterBack,
            restoredAfterBackWithSearch = restoredAfterBackWithSearch,
            navigatedToMovie = navigatedToMovie,
            isVoiceSearchActive = isVoiceSearchActive,
            scope = scope,
            navController = navController,
            view = view,
            isScreenLeaving = { isScreenLeaving },
            setScreenLeaving = { isScreenLeaving = it },
            setSearchQuery = { searchQuery = it },
            setSearchJob = { searchJob = it },
            getSearchJob = { searchJob },
            setTvKeyboardVisible = { isTvKeyboardVisible = it },
            setRecentSearches = { recentSearches = it },
            setSavedGridIndex = { savedGridIndex = it },
            setSavedGridOffset = { savedGridOffset = it },
            setSavedFocusedResultIndex = { savedFocusedResultIndex = it },
            setPendingResultFocusAfterBack = { pendingResultFocusAfterBack = it },
            setRestoredAfterBackWithSearch = { restoredAfterBackWithSearch = it },
            setNavigatedToMovie = { navigatedToMovie = it },
            setVoiceSearchActive = { isVoiceSearchActive = it },
            hideKeyboard = { hideKeyboard(it) },
            requestSearchFocusOnly = { requestSearchFocusOnly() },
            voiceSearchLauncher = voiceSearchLauncher
        )
    }
}


/**
 * Rounded icon button for top bars. When focused it gets a 2 dp gold border, a gold-tinted shadow
 * and a lighter fill, and the primary variant also grows to 106%. onFocusChanged comes before
 * focusable so it sees this node's own focus, and hasFocus also counts focus held by a child.
 */
@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(if (primary) 46.dp else 40.dp)
            .scale(if (isFocused && primary) 1.06f else 1f)
            .shadow(
                elevation = if (isFocused) 16.dp else 0.dp,
                shape = RoundedCornerShape(14.dp),
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.48f else 0f),
            )
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isFocused) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.055f)
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) PremiumFocus else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(14.dp)
            )
            .onFocusChanged { isFocused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon tint follows the same focus state as the frame.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (primary) 26.dp else 22.dp),
            tint = if (isFocused) PremiumFocus else Color.White,
        )
    }
}

/**
 * Five full-bleed layers drawn in order, each over the last, so it is meant to sit first inside a
 * Box. The radial gradients use the box center by default, and their radius is in pixels, not dp:
 * 1180 px is about 590 dp at density 2 but larger on lower-density screens.
 */
@Composable
fun PremiumSearchBackground() {
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF120203),
                        Color(0xFF070708),
                        Color.Black
                    )
                )
            )
    )
    // A red wash over the top 380 dp that fades to transparent.
    Box(
        Modifier
            .fillMaxWidth()
            .height(380.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        NetflixRed.copy(alpha = 0.26f),
                        Color(0xFF160203).copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(NetflixRed.copy(alpha = 0.13f), Color.Transparent),
                    radius = 1180f
                )
            )
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(SearchBrandGold.copy(alpha = 0.075f), Color.Transparent),
                    radius = 760f
                )
            )
    )
    // Darkens a 360 dp strip along the start edge, strongest at the edge.
    Box(
        Modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.76f),
                        Color.Black.copy(alpha = 0.30f),
                        Color.Transparent
                    )
                )
            )
    )
}

/**
 * Top bar of the search-styled screens: the eyebrow line above the title, a back button only when
 * canGoBack, and a home button on the right.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumSearchTopBar(
    canGoBack: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    title: String,
    eyebrow: String,
) {
    // Eyebrow above the title, each cut to one line with an ellipsis so long texts never wrap the
    // bar. The Russian strings passed to the buttons are their accessibility labels.
    TopAppBar(
        title = {
            Column {
                Text(eyebrow, color = SearchBrandMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        navigationIcon = { if (canGoBack) PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", true, onBack) },
        actions = { PremiumTopIconButton(Icons.Default.Home, "Главная", false, onHome) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SearchBrandBlack.copy(alpha = 0.94f), titleContentColor = Color.White),
    )
}

// Decorative search-screen pieces: a divider with a red bar and a gradient line,
// and a soft glow strip.

@Composable
fun SearchSectionDivider(compact: Boolean) {
    // Compact, which this file sets for TV, gets a longer, thicker red bar and more side padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 4.dp else 2.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(if (compact) 54.dp else 38.dp)
                .height(if (compact) 4.dp else 3.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(NetflixRed),
        )
        Spacer(modifier = Modifier.width(if (compact) 12.dp else 8.dp))
        // weight(1f) takes all remaining width, and the line fades from red through faint white to
        // transparent.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            NetflixRed.copy(alpha = 0.32f),
                            Color.White.copy(alpha = 0.07f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}

/**
 * Full-width soft strip, 18 dp tall when compact and 12 dp otherwise, placed under section
 * dividers.
 */
@Composable
private fun SearchSectionGlow(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 18.dp else 12.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.14f),
                        SearchBrandGold.copy(alpha = 0.08f),
                        Color.White.copy(alpha = 0.025f),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

/**
 * Section heading: glow strip, two short accent bars beside a one-line title and a two-line
 * subtitle, an optional badge, then a divider.
 */
@Composable
fun BrowseSectionTitle(
    icon: ImageVector,
    title: String,
    subtitle: String,
    compact: Boolean,
    badge: String? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SearchSectionGlow(compact = compact)
        Spacer(modifier = Modifier.height(if (compact) 10.dp else 7.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 10.dp),
        ) {
            // The top padding lowers the accent bars to sit level with the title's first line.
            Box(
                modifier = Modifier.padding(top = if (compact) 8.dp else 6.dp),
            ) {
                Column {
                    Box(
                        modifier = Modifier
                            .width(if (compact) 46.dp else 34.dp)
                            .height(if (compact) 5.dp else 4.dp)
                            .clip(RoundedCornerShape(100.dp))
                            .background(NetflixRed),
                    )

                    Spacer(modifier = Modifier.height(if (compact) 6.dp else 5.dp))

                    Box(
                        modifier = Modifier
                            .width(if (compact) 28.dp else 22.dp)
                            .height(if (compact) 2.dp else 2.dp)
                            .clip(RoundedCornerShape(100.dp))
                            .background(SearchBrandGold.copy(alpha = 0.92f)),
                    )
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = if (compact) 24.sp else 22.sp,
                        lineHeight = if (compact) 29.sp else 27.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = if (compact) (-0.5).sp else (-0.25).sp,
                    ),
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = if (compact) 13.5.sp else 12.5.sp,
                        lineHeight = if (compact) 18.sp else 17.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )

                // The badge pill is drawn only for text that is neither null nor blank.
                if (!badge.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = 0.075f),
                                        Color.White.copy(alpha = 0.030f),
                                        NetflixRed.copy(alpha = 0.055f),
                                    ),
                                ),
                            )
                            .padding(
                                horizontal = if (compact) 9.dp else 8.dp,
                                vertical = if (compact) 5.dp else 4.dp,
                            ),
                    ) {
                        Text(
                            text = badge,
                            color = Color.White.copy(alpha = 0.78f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = if (compact) 10.5.sp else 9.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.15.sp,
                            ),
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 9.dp))
        SearchSectionDivider(compact = compact)
    }
}

/**
 * Accent bar plus one-line title and subtitle. Font size is chosen by branch order, so compact
 * beats width. For example, a non-featured title is 27 sp on TV, 22 sp at 600 dp and above, 17 sp
 * below 390 dp and 19 sp otherwise, such as at 411 dp.
 */
@Composable
private fun SearchSectionTitleBlock(
    title: String,
    subtitle: String,
    compact: Boolean,
    featured: Boolean = false
) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 8.dp)
    ) {
        // The bar height matches the title size: featured titles get a taller bar.
        Box(
            modifier = Modifier
                .width(if (compact) 5.dp else 4.dp)
                .height(if (featured) (if (compact) 46.dp else 34.dp) else (if (compact) 38.dp else 28.dp))
                .clip(RoundedCornerShape(100.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(SearchBrandGold, NetflixRed, PremiumViolet.copy(alpha = 0.72f))
                    )
                )
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = PremiumText,
                fontSize = when {
                    featured && compact -> 34.sp
                    featured && screenWidth >= 600 -> 28.sp
                    featured && screenWidth < 390 -> 21.sp
                    featured -> 24.sp
                    compact -> 27.sp
                    screenWidth >= 600 -> 22.sp
                    screenWidth < 390 -> 17.sp
                    else -> 19.sp
                },
                fontWeight = FontWeight.Black,
                letterSpacing = if (featured) 0.6.sp else 0.4.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(if (compact) 4.dp else 2.dp))
            Text(
                text = subtitle,
                color = SearchBrandMuted,
                fontSize = when {
                    compact -> 14.sp
                    screenWidth >= 600 -> 13.sp
                    screenWidth < 390 -> 10.sp
                    else -> 11.sp
                },
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Search field plus microphone button, with D-pad handling so the remote can move between them and
 * down into the results. Text changes go straight to onQueryChange, and SearchScreen searches on
 * every change.
 */
@Composable
private fun SearchHeaderBlock(
    compact: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onVoiceClick: () -> Unit,
    voiceAvailable: Boolean,
    searchFieldFocusRequester: FocusRequester,
    micFocusRequester: FocusRequester,
    firstContentFocusRequester: FocusRequester,
    hasContent: Boolean,
    horizontalPadding: Dp,
    sectionFocusArea: Boolean,
    onOpenKeyboard: () -> Unit,
    onRequestMoveFocusToContent: () -> Unit
) {
    // Drives the outer ring, because the field's own borders are transparent.
    var searchFieldFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = horizontalPadding,
                top = if (compact) 22.dp else 14.dp,
                end = horizontalPadding,
                bottom = if (compact) 12.dp else 8.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchSectionDivider(compact)
        Spacer(modifier = Modifier.height(if (compact) 8.dp else 6.dp))
        SearchSectionGlow(compact)
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 8.dp))
        // Two equal spacers in a row give 24 dp (TV) or 16 dp between the glow and the field.
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box clips the field and draws its border, so the ring's width and color change
            // with searchFieldFocused.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(if (compact) 64.dp else 58.dp)
                    .clip(RoundedCornerShape(if (compact) 20.dp else 17.dp))
                    .border(
                        width = if (searchFieldFocused) 2.dp else 1.dp,
                        color = if (searchFieldFocused) PremiumFocus else Color.White.copy(alpha = 0.14f),
                        shape = RoundedCornerShape(if (compact) 20.dp else 17.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                val fieldShape = RoundedCornerShape(if (compact) 20.dp else 17.dp)
                // The trailing button does not start a search, because typing already does that.
                // It closes the keyboard and moves focus to the first result, and it is enabled
                // only for a non-blank query.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(searchFieldFocusRequester)
                        .onFocusChanged { searchFieldFocused = it.isFocused || it.hasFocus }
                        // D-pad: right moves to the mic, down to the results, center/enter opens the keyboard
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                            // Only ACTION_DOWN is handled; key-up events pass through. Right is
                            // consumed even when the caret is inside the text, so it always jumps
                            // to the microphone.
                            when (keyEvent.nativeKeyEvent.keyCode) {
                                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    micFocusRequester.safeSearchFocus("field_to_mic")
                                    true
                                }
                                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    // Down is consumed even with no results, so focus stays in the
                                    // field instead of wandering.
                                    if (hasContent) onRequestMoveFocusToContent()
                                    true
                                }
                                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                                AndroidKeyEvent.KEYCODE_ENTER,
                                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                    // Center and both Enter keys open the keyboard, which is how a
                                    // TV user starts typing after reaching the field with the
                                    // D-pad.
                                    onOpenKeyboard()
                                    true
                                }
                                else -> false
                            }
                        },
                    readOnly = false,
                    placeholder = { Text("Введите название фильма...", color = Color.White.copy(alpha = 0.42f), fontSize = if (compact) 16.sp else 14.sp) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Поиск",
                            modifier = Modifier.size(if (compact) 24.dp else 20.dp),
                            tint = SearchBrandGold
                        )
                    },
                    trailingIcon = {
                        Button(
                            onClick = onSearch,
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .height(if (compact) 52.dp else 42.dp),
                            enabled = query.isNotBlank(),
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(if (compact) 20.dp else 17.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = SearchBrandPanel,
                                contentColor = SearchBrandGold,
                                focusedContainerColor = SearchBrandGold,
                                focusedContentColor = SearchBrandPanel,
                                disabledContainerColor = Color.White.copy(alpha = 0.04f),
                                disabledContentColor = Color.White.copy(alpha = 0.38f)
                            ),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
                        ) {
                            Text(text = "Найти", fontWeight = FontWeight.Bold, fontSize = if (compact) 17.sp else 15.sp)
                        }
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = if (compact) 17.sp else 15.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    shape = fieldShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = SearchBrandPanel.copy(alpha = 0.96f),
                        unfocusedContainerColor = Color.Black.copy(alpha = 0.48f),
                        cursorColor = PremiumFocus,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }
            Spacer(modifier = Modifier.width(if (compact) 12.dp else 9.dp))
            // Argument order is size, active flag, the button's own requester, and the field
            // requester that Left returns to.
            VoiceSearchButton(
                compact,
                voiceAvailable,
                micFocusRequester,
                searchFieldFocusRequester,
                onVoiceClick
            )
        }
    }
}

/**
 * Clear icon that renders only while the text is non-empty; for empty text it emits nothing at
 * all.
 */
@Composable
private fun searchHeaderClearButton(
    text: String,
    onClick: () -> Unit,
    isLarge: Boolean
) {
    if (text.isNotEmpty()) {
        IconButton(
            onClick = onClick
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Очистить",
                modifier = Modifier.size(if (isLarge) 24.dp else 20.dp),
                tint = Color.White.copy(alpha = 0.62f)
            )
        }
    }
}

/**
 * Microphone button. The fill checks the active flag before focus and the border checks focus
 * before the active flag. For example, focused while active gives a red fill with a gold ring.
 * Left on the D-pad jumps back to the search field.
 */
@Composable
private fun VoiceSearchButton(
    isLarge: Boolean,
    isActive: Boolean,
    requester: FocusRequester,
    leftFocusRequester: FocusRequester,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (isLarge) 20.dp else 17.dp)
    Box(
        modifier = Modifier
            .size(if (isLarge) 64.dp else 58.dp)
            .scale(if (isFocused && isLarge) 1.04f else 1f)
            .shadow(
                elevation = if (isFocused) 18.dp else 0.dp,
                shape = shape,
                ambientColor = PremiumFocus.copy(alpha = if (isFocused) 0.32f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (isFocused) 0.44f else 0f)
            )
            .clip(RoundedCornerShape(if (isLarge) 20.dp else 17.dp))
            .background(
                when {
                    isActive -> NetflixRed
                    isFocused -> PremiumFocusSoft
                    else -> Color.White.copy(alpha = 0.055f)
                }
            )
            .border(
                width = if (isFocused || isActive) 2.dp else 1.dp,
                color = when {
                    isFocused -> PremiumFocus
                    isActive -> NetflixRed
                    else -> Color.White.copy(alpha = 0.08f)
                },
                shape = RoundedCornerShape(if (isLarge) 20.dp else 17.dp)
            )
            .focusRequester(requester)
            .onFocusChanged { state -> isFocused = state.isFocused || state.hasFocus }
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    leftFocusRequester.safeSearchFocus("mic_to_field")
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Голосовой поиск",
            modifier = Modifier.size(if (isLarge) 28.dp else 24.dp),
            tint = if (isFocused) PremiumFocus else Color.White
        )
    }
}

/**
 * A 2:3 poster card for the results grid. It reports its index through onFocus so the screen can
 * refocus it later. Up from the first row, any resultIndex below columns, goes to the search
 * header. For example, with 6 columns, index 4 moves up to the field, while index 7 uses default
 * focus search.
 */
@Composable
internal fun SearchPremiumMovieCard(
    movie: Movie,
    onClick: () -> Unit,
    compact: Boolean,
    requester: FocusRequester? = null,
    resultIndex: Int = 0,
    columns: Int = 1,
    onMoveUpToSearch: () -> Unit = {},
    onFocus: () -> Unit = {}
) {
    var focused by remember { mutableStateOf(false) }
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // The corner radius follows the layout: 18 dp on TV, 16 dp from 600 dp, 12 dp below 390 dp, 14
    // dp otherwise.
    val shape = RoundedCornerShape(
        if (compact) 18.dp
        else if (screenWidthDp >= 600) 16.dp
        else if (screenWidthDp < 390) 12.dp
        else 14.dp
    )
    // Falls back to the original name, then to the Russian "untitled" label.
    val title = movie.name ?: movie.originalName ?: "Без названия"

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .shadow(
                elevation = if (focused) 26.dp else 10.dp,
                shape = shape,
                ambientColor = NetflixRed.copy(alpha = if (focused) 0.34f else 0.06f),
                spotColor = NetflixRed.copy(alpha = if (focused) 0.44f else 0.08f)
            )
            .clip(shape)
            .background(Color(0xFF141416))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .onFocusChanged {
                // Fires on each focus change, so onFocus runs every time the card gains focus,
                // keeping savedFocusedResultIndex current.
                focused = it.isFocused || it.hasFocus
                if (focused) onFocus()
            }
            .onPreviewKeyEvent { event ->
                if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP &&
                    resultIndex < columns
                ) {
                    onMoveUpToSearch()
                    true
                } else false
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = movie.poster,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Large badges are used only off TV with at least 8 columns, which in this file means a
        // landscape tablet.
        SearchHomePosterTopBadges(this, movie, compact, large = !compact && columns >= 8)
        // The compact flag is passed in the bottom block's TV slot, so TV cards get the bigger
        // caption.
        SearchHomePosterBottomInfo(this, title, compact)

        // An extra inner ring and faint gold tint over the poster while focused.
        if (focused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(1.dp, PremiumFocus.copy(alpha = 0.9f), shape)
                    .background(PremiumFocus.copy(alpha = 0.045f))
            )
        }
    }
}

/**
 * Draws the shared rating badges inside the card's BoxScope so they can position themselves on the
 * poster.
 */
@Composable
private fun SearchHomePosterTopBadges(scope: BoxScope, movie: Movie, compact: Boolean, large: Boolean = false) {
    // Общий блок отображения рейтингов.
    // The shared block has no reduced-alpha option; it draws its badges as they are.
    with(scope) { PosterRatingBadges(movie, compact, large) }
}

// Pill-shaped badge with two single-line labels side by side.
@Composable
private fun SearchHomeRatingPosterBadge(
    prefix: String,
    value: String,
    accent: Color,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    valueFontSize: TextUnit,
    prefixFontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    // The fill is nearly opaque black so the labels stay legible on any poster; only the border
    // and prefix use the accent.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.92f))
            .border(1.dp, accent.copy(alpha = 0.82f), RoundedCornerShape(100.dp))
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = prefix,
            color = accent.copy(alpha = 0.88f),
            fontSize = prefixFontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = value,
            color = Color.White,
            fontSize = valueFontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

// Pill-shaped badge with a single one-line label.
@Composable
private fun SearchHomeSmallPosterBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    // The fill is fixed near-black; the given colors set the border and the text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(Color.Black.copy(alpha = 0.9f))
            .border(1.dp, textColor, RoundedCornerShape(100.dp))
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = backgroundColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

/**
 * A gradient scrim along the bottom and the title over it. The scrim is 66 dp on TV, 58 dp from
 * 600 dp, 46 dp below 390 dp and 54 dp otherwise. For example, a 360 dp phone gets a 46 dp scrim
 * with 9 sp text and 6 dp padding.
 */
@Composable
private fun SearchHomePosterBottomInfo(
    boxScope: BoxScope,
    title: String,
    tvDevice: Boolean,
) = with(boxScope) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(
                if (tvDevice) {
                    66.dp
                } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                    58.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    46.dp
                } else {
                    54.dp
                }
            )
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.78f),
                        Color.Black.copy(alpha = 0.96f)
                    )
                )
            )
    )

    // Two lines at most, aligned to the bottom start, so long titles end with an ellipsis inside
    // the scrim.
    Text(
        text = title,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                start = if (tvDevice) {
                    9.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    7.dp
                },
                end = if (tvDevice) {
                    9.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    7.dp
                },
                bottom = if (tvDevice) {
                    10.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    8.dp
                }
            ),
        color = Color.White,
        fontSize = if (tvDevice) {
            12.sp
        } else if (LocalConfiguration.current.screenWidthDp < 390) {
            9.sp
        } else {
            10.sp
        },
        fontWeight = FontWeight.Black,
        lineHeight = if (tvDevice) {
            15.sp
        } else if (LocalConfiguration.current.screenWidthDp < 390) {
            11.sp
        } else {
            12.sp
        },
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

/**
 * Header above the results. The count shown is whatever the caller passes; SearchContent passes
 * the view model's total, which can exceed the cards loaded so far.
 */
@Composable
private fun SearchResultCountBlock(
    tvDevice: Boolean,
    resultsCount: Int,
    query: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (tvDevice) 6.dp else 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchSectionDivider(tvDevice)
        Spacer(modifier = Modifier.height(if (tvDevice) 8.dp else 6.dp))
        SearchSectionGlow(tvDevice)
        Spacer(modifier = Modifier.height(if (tvDevice) 12.dp else 8.dp))
        SearchSectionTitleBlock(
            "РЕЗУЛЬТАТЫ",
            "Найдено: $resultsCount • «$query»",
            tvDevice,
            false
        )
    }
}

/**
 * One history entry. Clicking the row reruns its query, and the delete button inside is a separate
 * focus and click target. The row grows slightly when focused only in the large (TV) size.
 */
@Composable
private fun RecentSearchRow(
    item: SearchHistoryItem,
    large: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (large) 16.dp else 14.dp)

    // Focus is tracked on the whole row, so the gold fill and border show while either the row or
    // its delete button holds focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (large) 58.dp else 52.dp)
            .scale(if (focused && large) 1.012f else 1f)
            .clip(shape)
            .background(if (focused) PremiumFocusSoft else SearchBrandPanel.copy(alpha = 0.90f))
            .border(if (focused) 2.dp else 1.dp, if (focused) PremiumFocus else SearchBrandLine, shape)
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
            .padding(start = if (large) 17.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.History,
            contentDescription = null,
            modifier = Modifier.size(if (large) 24.dp else 21.dp),
            tint = if (focused) PremiumFocus else SearchBrandGold
        )

        Spacer(modifier = Modifier.width(if (large) 14.dp else 11.dp))

        Text(
            text = item.query,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = if (large) 16.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(if (large) 46.dp else 42.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Удалить запрос",
                modifier = Modifier.size(if (large) 21.dp else 19.dp),
                tint = Color.White.copy(alpha = 0.68f)
            )
        }
    }
}

/**
 * Pill button that clears the whole history; it turns red with a gold ring when focused.
 */
@Composable
private fun RecentSearchClearButton(large: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(100.dp)

    Row(
        modifier = Modifier
            .scale(if (focused && large) 1.050f else 1f)
            .clip(shape)
            .background(if (focused) NetflixRed else Color.White.copy(alpha = 0.065f))
            .border(if (!focused) 1.dp else 2.dp, if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f), shape)
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = if (large) 15.dp else 12.dp, vertical = if (large) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(if (large) 20.dp else 18.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = "Очистить",
            color = Color.White,
            fontSize = if (large) 13.sp else 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Fixed-height spinner block shown while the first page of a query loads, so the layout does not
 * jump.
 */
@Composable
private fun PremiumSearchLoading(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 360.dp else 300.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(if (compact) 54.dp else 42.dp),
                    color = NetflixRed
                )
                Spacer(Modifier.height(14.dp))
                Text("Поиск...", color = SearchBrandMuted, fontSize = if (compact) 16.sp else 13.sp)
            }
        }
}

/**
 * Shown for an empty query with no history: logo, search icon and two Russian hint lines.
 */
@Composable
private fun EmptySearchStartBlock(compact: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 420.dp else 340.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremiumAllaLogo(
                if (compact) 96.dp else 76.dp,
                if (compact) 26.dp else 22.dp,
                if (compact) 62.sp else 48.sp
            )
            Spacer(Modifier.height(24.dp))

            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Поиск",
                modifier = Modifier.size(if (compact) 64.dp else 50.dp),
                tint = NetflixRed
            )
            Spacer(Modifier.height(14.dp))
            Text("Введите название фильма", color = Color.White, fontSize = if (compact) 24.sp else 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text("Можно искать голосом через микрофон", color = SearchBrandMuted, fontSize = if (compact) 16.sp else 13.sp)
        }
    }
}

/**
 * Shown when a non-blank query is not loading and has no usable results.
 */
@Composable
private fun PremiumSearchEmptyResult(large: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (large) 360.dp else 300.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🔍", fontSize = if (large) 64.sp else 48.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                "Ничего не найдено",
                color = Color.White,
                fontSize = if (large) 22.sp else 18.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Попробуйте изменить запрос",
                color = SearchBrandMuted,
                fontSize = if (large) 16.sp else 13.sp
            )
        }
    }
}

/**
 * A square logo tile with a red glow, a dark radial fill and a single letter, covered by a
 * vertical highlight gradient.
 */
@Composable
private fun PremiumAllaLogo(
    size: Dp,
    radius: Dp,
    fontSize: TextUnit
) {
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(radius),
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(radius))
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505)),
                    radius = 120f
                )
            )
            .border(1.dp, NetflixRed.copy(alpha = 0.58f), RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )

        // Glossy highlight overlay on top of the letter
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

/**
 * Heading with the clear-all button, then one row per history entry. Each row sends its own item
 * to the callbacks.
 */
@Composable
private fun RecentSearchesBlock(
    compact: Boolean,
    list: List<SearchHistoryItem>,
    onItemClick: (SearchHistoryItem) -> Unit,
    onItemRemove: (SearchHistoryItem) -> Unit,
    onClearAll: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 10.dp else 6.dp),
        verticalArrangement = Arrangement.Top
    ) {
        SearchSectionDivider(compact = compact)
        Spacer(Modifier.height(if (compact) 8.dp else 6.dp))
        SearchSectionGlow(compact = compact)
        Spacer(Modifier.height(if (compact) 14.dp else 10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Not featured: this title keeps the regular size.
            SearchSectionTitleBlock(
                title = "НЕДАВНИЕ ЗАПРОСЫ",
                subtitle = "История поиска выбранного профиля",
                compact = compact,
                featured = false
            )
            // The weighted spacer pushes the clear button to the far end of the row.
            Spacer(Modifier.weight(1f))
            RecentSearchClearButton(large = compact, onClick = onClearAll)
        }

        Spacer(Modifier.height(if (compact) 16.dp else 12.dp))
        // Only the 20 most recent entries are shown
        list.take(20).forEach { item ->
            RecentSearchRow(
                item = item,
                large = compact,
                onClick = { onItemClick(item) },
                onDelete = { onItemRemove(item) }
            )
            // The gap follows every row, the last one included.
            Spacer(Modifier.height(if (compact) 9.dp else 7.dp))
        }
    }
}

/**
 * The phone top bar: back and the screen title. TV has none; there the back key leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchTopBar(onBack: () -> Unit) {
    // Plain bar with the Russian title and a back button that calls onBack.
    TopAppBar(
        title = { Text("Поиск", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, maxLines = 1) },
        navigationIcon = { PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", true, onBack) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SearchBrandBlack.copy(alpha = 0.94f), titleContentColor = Color.White),
    )
}

/**
 * The screen body: the search header, then recent searches (or the start block) for an empty
 * query, loading, nothing found, or the result count and the results. SearchScreen pages the grid
 * on as it scrolls and keeps the position; this only draws and reports back through the setters.
 */
@Composable
private fun SearchContent(
    paddingValues: PaddingValues,
    context: Context,
    numberOfColumns: Int,
    gridSpacing: Dp,
    horizontalPadding: Dp,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    isLoading: Boolean,
    totalResults: Int,
    isTvDevice: Boolean,
    isTvKeyboardVisible: Boolean,
    searchFocusRequester: FocusRequester,
    searchActionFocusRequester: FocusRequester,
    resultFocusRequester: FocusRequester,
    searchResultFocusRequesters: List<FocusRequester>,
    uniqueSearchResults: List<Movie>,
    recentSearches: List<SearchHistoryItem>,
    gridState: LazyGridState,
    savedGridIndex: Int,
    savedGridOffset: Int,
    savedFocusedResultIndex: Int,
    pendingResultFocusAfterBack: Boolean,
    restoredAfterBackWithSearch: Boolean,
    navigatedToMovie: Boolean,
    isVoiceSearchActive: Boolean,
    scope: CoroutineScope,
    navController: NavController,
    view: View,
    isScreenLeaving: () -> Boolean,
    setScreenLeaving: (Boolean) -> Unit,
    setSearchQuery: (String) -> Unit,
    setSearchJob: (Job?) -> Unit,
    getSearchJob: () -> Job?,
    setTvKeyboardVisible: (Boolean) -> Unit,
    setRecentSearches: (List<SearchHistoryItem>) -> Unit,
    setSavedGridIndex: (Int) -> Unit,
    setSavedGridOffset: (Int) -> Unit,
    setSavedFocusedResultIndex: (Int) -> Unit,
    setPendingResultFocusAfterBack: (Boolean) -> Unit,
    setRestoredAfterBackWithSearch: (Boolean) -> Unit,
    setNavigatedToMovie: (Boolean) -> Unit,
    setVoiceSearchActive: (Boolean) -> Unit,
    hideKeyboard: (Boolean) -> Unit,
    requestSearchFocusOnly: () -> Unit,
    voiceSearchLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // Records the query with the chosen film's token in the history, keeps the grid position and
    // the chosen card for the way back, then opens the film. Does nothing while leaving or for a
    // blank token.
    fun openMovieSafe(index: Int, movie: Movie) {
        if (isScreenLeaving()) return
        val token = movie.token.trim()
        if (token.isBlank()) return
        // The trimmed query is what goes into history, so " dune " and "dune" are stored alike.
        val trimmedQuery = searchQuery.trim()
        if (trimmedQuery.isNotBlank()) {
            SearchHistoryManager.addSearch(context, trimmedQuery, token)
            setRecentSearches(SearchHistoryManager.getLocalHistory(context))
        }
        // The position is saved before leaving, while the grid is still composed. The ON_PAUSE
        // handler saves it again a moment later.
        setSavedGridIndex(gridState.firstVisibleItemIndex)
        setSavedGridOffset(gridState.firstVisibleItemScrollOffset)
        setSavedFocusedResultIndex(index)
        // On the next ON_RESUME this flag is turned into a pending TV restoration.
        setNavigatedToMovie(true)
        // The latch blocks new searches, paging and focus work during the transition.
        setScreenLeaving(true)
        getSearchJob()?.cancel()
        hideKeyboard(true)
        runCatching {
            // The token is URL-encoded so characters such as "/" or "?" in it cannot break the
            // route.
            navController.navigate("movie/" + Uri.encode(token))
        }.onFailure {
            // Navigation threw, so both flags are undone and the screen stays usable. The
            // cancelled search and the saved position are not undone.
            setScreenLeaving(false)
            setNavigatedToMovie(false)
        }
    }

    // Marks the microphone active, closes the keyboard and starts the system speech recognizer
    // through the launcher. The launcher's callback in SearchScreen handles the answer.
    fun startVoiceSearch() {
        if (isScreenLeaving()) return
        setVoiceSearchActive(true)
        hideKeyboard(true)
        // At most three alternatives are requested, but only the first non-blank one is used.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Asks for Russian free-form recognition with a Russian prompt.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Скажите название фильма или сериала")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        // Launching fails when no activity can handle speech recognition; the microphone is reset
        // and the field gets focus back.
        try {
            voiceSearchLauncher.launch(intent)
        } catch (e: Exception) {
            setVoiceSearchActive(false)
            requestSearchFocusOnly()
        }
    }

    // Center/Enter on the TV field: the field takes focus and the keyboard opens.
    fun openKeyboardByUser() {
        // The flag is raised before focusing, and showSoftInput is asked for the root view with
        // SHOW_IMPLICIT.
        if (isScreenLeaving()) return
        setTvKeyboardVisible(true)
        searchFocusRequester.safeSearchFocus("search_field_keyboard")
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    // Moves focus to the card at index 0 after closing the keyboard. If that card is not composed,
    // for example scrolled far away, the request fails quietly and focus stays where it was.
    fun focusFirstResult() {
        if (uniqueSearchResults.isEmpty() || isScreenLeaving()) return
        hideKeyboard(true)
        searchResultFocusRequesters.firstOrNull()?.safeSearchFocus("first_result")
    }

    // Up from the first row: the grid scrolls back to the top before the field takes focus.
    fun focusSearchHeaderFromResults() {
        if (isScreenLeaving()) return
        hideKeyboard(true)
        scope.launch {
            // Animated scroll first, with an instant scroll as the fallback if it throws.
            runCatching { gridState.animateScrollToItem(0) }
                .onFailure { runCatching { gridState.scrollToItem(0) } }
            // The 140 ms pause lets the header item compose so the field's requester is attached
            // before focus is requested.
            delay(140L)
            if (!isScreenLeaving()) {
                searchFocusRequester.safeSearchFocus("results_up_to_search_field")
            }
        }
    }

    // Black base, then the layered background, then the grid on top, all inside the scaffold's
    // padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SearchBrandBlack)
            .padding(paddingValues)
    ) {
        PremiumSearchBackground()
        // Grid with a fixed column count. The header is item 0; in the results state the count
        // block is item 1 and movies follow, which the paging threshold in SearchScreen relies on.
        LazyVerticalGrid(
            columns = GridCells.Fixed(numberOfColumns),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = horizontalPadding,
                top = if (isTvDevice) 18.dp else 12.dp,
                end = horizontalPadding,
                bottom = if (isTvDevice) 36.dp else 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(gridSpacing),
            horizontalArrangement = Arrangement.spacedBy(gridSpacing)
        ) {
            // The header is always the first item and spans every column, so the field keeps its
            // place and focus in every state below.
            item(key = "search_header", span = { GridItemSpan(maxLineSpan) }) {
                SearchHeaderBlock(
                    compact = isTvDevice,
                    query = searchQuery,
                    onQueryChange = onSearchQueryChange,
                    onSearch = {
                        hideKeyboard(true)
                        focusFirstResult()
                    },
                    onVoiceClick = { startVoiceSearch() },
                    voiceAvailable = isVoiceSearchActive,
                    searchFieldFocusRequester = searchFocusRequester,
                    micFocusRequester = searchActionFocusRequester,
                    firstContentFocusRequester = resultFocusRequester,
                    hasContent = uniqueSearchResults.isNotEmpty(),
                    horizontalPadding = 0.dp,
                    sectionFocusArea = isTvDevice,
                    onOpenKeyboard = { openKeyboardByUser() },
                    onRequestMoveFocusToContent = { focusFirstResult() }
                )
            }

            // Branch order decides the state. A blank query shows history or the start block. A
            // search in flight with no results shows the spinner. A finished search with no
            // results shows "nothing found". Otherwise the results are shown.
            if (searchQuery.isBlank()) {
                item(key = "search_start", span = { GridItemSpan(maxLineSpan) }) {
                    // A non-empty history replaces the start block; once all entries are removed,
                    // the start block shows again.
                    if (recentSearches.isNotEmpty()) {
                        // A recent query fills the field, which starts its search.
                        RecentSearchesBlock(
                            compact = isTvDevice,
                            list = recentSearches,
                            onItemClick = { item ->
                                hideKeyboard(true)
                                setSearchQuery(item.query)
                            },
                            onItemRemove = { item ->
                                SearchHistoryManager.removeSearch(context, item.query)
                                setRecentSearches(SearchHistoryManager.getLocalHistory(context))
                            },
                            onClearAll = {
                                SearchHistoryManager.clearHistory(context)
                                setRecentSearches(SearchHistoryManager.getLocalHistory(context))
                            }
                        )
                    } else {
                        EmptySearchStartBlock(isTvDevice)
                    }
                }
            } else if (isLoading && uniqueSearchResults.isEmpty()) {
                // Shown only while the first page is loading; later pages use the footer spinner
                // instead.
                item(key = "search_loading", span = { GridItemSpan(maxLineSpan) }) {
                    PremiumSearchLoading(isTvDevice)
                }
            } else if (uniqueSearchResults.isEmpty()) {
                item(key = "search_empty_result", span = { GridItemSpan(maxLineSpan) }) {
                    PremiumSearchEmptyResult(isTvDevice)
                }
            } else {
                // Existing results stay on screen while the next page loads.
                item(key = "search_count", span = { GridItemSpan(maxLineSpan) }) {
                    // Shows the view model's total, not the number of loaded cards.
                    SearchResultCountBlock(isTvDevice, totalResults, searchQuery)
                }
                // Cards are keyed by searchMovieKey. getOrNull leaves a card without a requester
                // rather than throwing if the two lists ever differ in length.
                itemsIndexed(
                    uniqueSearchResults,
                    key = { index, movie -> searchMovieKey(index, movie) }
                ) { index, movie ->
                    SearchPremiumMovieCard(
                        movie = movie,
                        onClick = { openMovieSafe(index, movie) },
                        compact = isTvDevice,
                        requester = searchResultFocusRequesters.getOrNull(index),
                        resultIndex = index,
                        columns = numberOfColumns,
                        onMoveUpToSearch = { focusSearchHeaderFromResults() },
                        onFocus = { setSavedFocusedResultIndex(index) }
                    )
                }
                // While another page loads, a full-width spinner row is added after the last card.
                if (isLoading) {
                    item(key = "loading_more", span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(if (isTvDevice) 24.dp else 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(if (isTvDevice) 48.dp else 40.dp),
                                color = NetflixRed
                            )
                        }
                    }
                }
            }
        }
    }
}
