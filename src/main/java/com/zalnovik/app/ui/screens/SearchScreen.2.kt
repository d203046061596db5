package com.zalnovik.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.speech.RecognizerIntent
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.zalnovik.app.utils.Analytics
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.utils.SearchHistoryItem
import com.zalnovik.app.utils.SearchHistoryManager
import com.zalnovik.app.utils.StatsManager
import com.zalnovik.app.viewmodel.SearchViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    navController: NavController,
    viewModel: SearchViewModel = viewModel()
) {
    val searchResults by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val totalResults by viewModel.totalResults.collectAsState()

    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val screenWidthDp = configuration.screenWidthDp
    // A device counts as TV if it declares leanback or runs in television UI mode.
    val isTvDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val isCompactTablet = !isTvDevice && screenWidthDp >= 600
    val isLandscapeTablet = isCompactTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // TV layouts split at 960 dp of width into the small and large variants used for columns,
    // spacing and padding.
    val isTvSmall = isTvDevice && screenWidthDp < 960
    val isTvLarge = isTvDevice && screenWidthDp >= 960

    var searchQuery by rememberSaveable { mutableStateOf("") }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var isVoiceSearchActive by remember { mutableStateOf(false) }
    var isScreenLeaving by remember { mutableStateOf(false) }
    var navigatedToMovie by rememberSaveable { mutableStateOf(false) }
    var restoredAfterBackWithSearch by remember { mutableStateOf(false) }
    var hasRunSearchEffect by remember { mutableStateOf(false) }
    var recentSearches by remember { mutableStateOf<List<SearchHistoryItem>>(emptyList()) }
    var isTvKeyboardVisible by rememberSaveable { mutableStateOf(false) }
    var savedGridIndex by rememberSaveable { mutableStateOf(0) }
    var savedGridOffset by rememberSaveable { mutableStateOf(0) }
    var savedFocusedResultIndex by rememberSaveable { mutableStateOf(0) }
    var pendingResultFocusAfterBack by rememberSaveable { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val searchFocusRequester = remember { FocusRequester() }
    val searchActionFocusRequester = remember { FocusRequester() }
    val resultFocusRequester = remember { FocusRequester() }

    // Tokens are compared after trimming, and the first movie with each token is kept. Blank
    // tokens are dropped, so grid indices and focus requesters line up with this list rather than
    // with the raw results.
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
        uniqueSearchResults.asSequence()
            .filter { movie -> movie.token.isNotBlank() }
            .distinctBy { movie -> movie.token }
            .take(30)
            .forEachIndexed { index, movie ->
                val token = movie.token.trim()
                // A rating of zero or below counts as missing, so it is fetched rather than
                // cached.
                val knownRating = movie.averageRating?.takeIf { it > 0.0 }
                if (knownRating != null) {
                    searchCommonRatingCache[token] = knownRating
                    searchCommonRatingLoaded[token] = true
                } else if (searchCommonRatingCache[token] == null) {
                    // Requests are spaced out by waiting 100 ms before indices 6, 12, 18 and 24.
                    // Entries that already have a rating or a cached value are skipped without
                    // waiting.
                    if (index > 0 && index % 6 == 0) {
                        delay(100L)
                    }
                    // A failed or empty fetch leaves the cache untouched, so that token is tried
                    // again the next time the results change.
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

    // These requesters are rebuilt whenever the query or the result count changes, so an index
    // saved against an older list may point at a different card. Restoring focus below clamps it
    // to the current size.
    val searchResultFocusRequesters = remember(searchQuery, uniqueSearchResults.size) {
        List(uniqueSearchResults.size) {
            FocusRequester()
        }
    }

    val numberOfColumns = when {
        isTvLarge -> 6
        isTvSmall -> 5
        isLandscapeTablet -> 8
        isCompactTablet -> 4
        else -> 2
    }

    val gridSpacing = when {
        isTvLarge -> 18.dp
        isTvSmall -> 14.dp
        isLandscapeTablet -> 10.dp
        isCompactTablet -> 12.dp
        else -> 12.dp
    }

    val horizontalPadding = when {
        isTvLarge -> 28.dp
        isTvSmall -> 22.dp
        isLandscapeTablet -> 18.dp
        isCompactTablet -> 16.dp
        else -> 14.dp
    }

    // On TV the keyboard is hidden only when forced, so ordinary callers leave it alone there. The
    // TV keyboard flag is cleared whenever the soft input is hidden.
    fun hideKeyboard(force: Boolean) {
        if (isTvDevice && !force) return
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        isTvKeyboardVisible = false
    }

    fun requestSearchFocusOnly() {
        if (isScreenLeaving) return
        // Focus is requested after the current frame so the field is attached. The leaving check
        // is repeated because navigation may start in between.
        view.post {
            if (isScreenLeaving) return@post
            // On TV the field takes focus without opening the keyboard.
            searchFocusRequester.safeSearchFocus("search_field_focus")
            if (isTvDevice) {
                hideKeyboard(true)
            }
        }
    }

    // Leaves the screen only once, keeping the grid position
    fun goBackSafe() {
        // Back can arrive from both the handler and the top bar. The guard makes sure the back
        // stack is popped only once.
        if (isScreenLeaving) return
        isScreenLeaving = true
        // The grid position is saved before leaving so that a saved-state restore can reuse it.
        savedGridIndex = gridState.firstVisibleItemIndex
        savedGridOffset = gridState.firstVisibleItemScrollOffset
        searchJob?.cancel()
        hideKeyboard(true)
        view.clearFocus()
        navController.popBackStack()
    }

    BackHandler(enabled = true) {
        goBackSafe()
    }

    // Any running search is cancelled and the keyboard hidden when the screen leaves composition,
    // whatever the path.
    DisposableEffect(Unit) {
        onDispose {
            searchJob?.cancel()
            hideKeyboard(true)
        }
    }

    val voiceSearchLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isVoiceSearchActive = false

        if (result.resultCode == Activity.RESULT_OK) {
            // The first non-blank recognition result is used. A cancelled or empty result keeps
            // the current query, but focus still returns to the field.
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

    LaunchedEffect(searchQuery) {
        if (isScreenLeaving) return@LaunchedEffect

        if (searchQuery.isNotBlank()) {
            searchJob?.cancel()

            // After a restore the saved query already matches the results held by the view model,
            // so the first run with non-empty results only sets the flag instead of searching
            // again. Later query changes always start a new search.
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
            // Clearing the query also drops every saved position and pending restore, so a later
            // search starts at the top.
            hasRunSearchEffect = true
            viewModel.clearResults()
            savedGridIndex = 0
            savedGridOffset = 0
            savedFocusedResultIndex = 0
            pendingResultFocusAfterBack = false
            restoredAfterBackWithSearch = false
        }
    }

    // This runs whenever results or their total change, including extra pages. The same query can
    // therefore be recorded more than once.
    LaunchedEffect(searchResults, totalResults) {
        if (
            !isScreenLeaving &&
            searchResults.isNotEmpty() &&
            searchQuery.isNotBlank()
        ) {
            StatsManager.trackSearch(searchQuery, totalResults)
            Analytics.search(searchQuery)
            // History is written first and then read back, so the list shown includes this query.
            SearchHistoryManager.addSearch(context, searchQuery, null)
            recentSearches = SearchHistoryManager.getLocalHistory(context)
        }
    }

    // Load the next page once the last visible item nears the end of the results
    LaunchedEffect(gridState, uniqueSearchResults.size, hasMore, isLoading, searchQuery) {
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
        // Only TV devices restore focus. An empty result list leaves the pending flag set until
        // results arrive.
        if (!isTvDevice || isScreenLeaving || uniqueSearchResults.isEmpty()) return@LaunchedEffect

        // Without a pending return from a movie, the grid position tracker is simply enabled.
        if (!pendingResultFocusAfterBack) {
            restoredAfterBackWithSearch = true
            return@LaunchedEffect
        }

        hideKeyboard(true)
        // These waits give the grid time to lay out before scrolling and before focusing a card.
        delay(320L)

        val targetIndex = savedGridIndex.coerceAtLeast(0)
        val targetOffset = savedGridOffset.coerceAtLeast(0)

        // When the saved position lies beyond the loaded results, another page is requested and
        // this pass ends. The effect runs again when the result count changes and retries the
        // restore with the larger list.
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

        if (targetIndex > 0 || targetOffset > 0) {
            // The index is clamped to the last laid-out item, and to 0 when the grid is empty. A
            // failed scroll is ignored so that focus restoration still runs.
            val scrollIndex = targetIndex.coerceAtMost(
                (gridState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
            )
            runCatching {
                gridState.scrollToItem(scrollIndex, targetOffset)
            }
        }

        delay(180L)

        // With no requesters the range collapses to 0, and getOrNull then returns null, so nothing
        // is focused.
        val focusIndex = savedFocusedResultIndex
            .coerceIn(0, (searchResultFocusRequesters.size - 1).coerceAtLeast(0))
        searchResultFocusRequesters.getOrNull(focusIndex)?.let {
            it.safeSearchFocus("restore_search_result_after_movie")
        }
        pendingResultFocusAfterBack = false
        restoredAfterBackWithSearch = true
    }

    LaunchedEffect(Unit) {
        // The local history may be replaced here by the synced list once it returns.
        recentSearches = SearchHistoryManager.syncHistory(context)
    }

    LaunchedEffect(Unit) {
        // Only an empty TV search gets initial focus, after a delay that lets the screen settle.
        if (isTvDevice && !isScreenLeaving && searchQuery.isBlank()) {
            delay(450L)
            requestSearchFocusOnly()
        }
    }

    // The observer is re-registered when the owner changes and removed on dispose, so events are
    // never delivered twice.
    DisposableEffect(lifecycleOwner, isTvDevice) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Pausing, for example when opening a movie or voice input, keeps the grid
                    // position current for the restore.
                    savedGridIndex = gridState.firstVisibleItemIndex
                    savedGridOffset = gridState.firstVisibleItemScrollOffset
                }
                Lifecycle.Event.ON_RESUME -> {
                    recentSearches = SearchHistoryManager.getLocalHistory(context)
                    // Coming back from a movie marks a restore as pending and pauses position
                    // tracking until the TV restore effect completes.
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
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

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
 * These maps are top-level, so cached ratings outlive a single screen and are shared by every
 * instance in the process. Being snapshot state, writes to them cause readers to recompose.
 */
private val searchCommonRatingCache = mutableStateMapOf<String, Double>()
private val searchCommonRatingLoaded = mutableStateMapOf<String, Boolean>()
