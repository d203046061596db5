/*
 * Runs the search screen: it keeps the query, the results, the search history and the grid scroll
 * position, and it coordinates focus, the soft keyboard, voice input and navigation, with extra
 * focus and keyboard handling on TV. The local helper functions all change the same shared state,
 * and most delayed focus and keyboard actions check isLeavingScreen again after their delay.
 * Opening a movie saves the grid position and sets pendingReturnFocus. On ON_RESUME the lifecycle
 * observer clears the leaving flags and then either restores that scroll position or focuses the
 * search field again. Voice input goes through an activity-result launcher, and its callback
 * writes the recognized text into the query.
 */
package com.zalnovik.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.SearchHistoryItem
import com.zalnovik.app.utils.SearchHistoryManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    navController: NavController,
    showBottomMenu: Boolean = false,
    currentPage: MobilePage = MobilePage.SEARCH,
    onNavigate: (MobilePage) -> Unit = {}
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val isTv = rememberIsTv()

    val searchFieldFocusRequester = remember { FocusRequester() }
    val resultFocusRequesters = remember { mutableStateListOf<FocusRequester>() }

    // The custom Saver stores only the first visible index and its scroll offset as a two-element
    // list, and getOrElse uses 0 for any missing entry. For example, [5, 120] restores a grid at
    // item 5, scrolled 120 px into it.
    val gridState = rememberSaveable(
        saver = Saver(
            save = { listOf(it.firstVisibleItemIndex, it.firstVisibleItemScrollOffset) },
            restore = { values ->
                LazyGridState(
                    firstVisibleItemIndex = values.getOrElse(0) { 0 },
                    firstVisibleItemScrollOffset = values.getOrElse(1) { 0 }
                )
            }
        )
    ) {
        LazyGridState()
    }

    var query by rememberSaveable { mutableStateOf("") }
    // The list is remembered but not saved, so results are lost on recreation while the query
    // survives.
    val movies = remember { mutableStateListOf<Movie>() }

    // goBackSafe and openMovieSafe cancel this job before they navigate.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Set when navigation starts and reset on ON_RESUME, so callbacks posted in between do
    // nothing.
    var isLeavingScreen by remember { mutableStateOf(false) }
    var isOpeningMovie by rememberSaveable { mutableStateOf(false) }
    // Set by openMovieSafe and used up once on the next ON_RESUME to restore the grid scroll
    // instead of refocusing the field.
    var pendingReturnFocus by rememberSaveable { mutableStateOf(false) }

    var historyItems by remember { mutableStateOf(listOf<SearchHistoryItem>()) }
    var searchFieldFocused by rememberSaveable { mutableStateOf(false) }
    var userWantsKeyboard by rememberSaveable { mutableStateOf(false) }

    // Сохранённая позиция сетки результатов и индекс выбранной карточки.
    var savedGridIndex by rememberSaveable { mutableStateOf(0) }
    var savedGridOffset by rememberSaveable { mutableStateOf(0) }
    // -1 means no card has been recorded yet.
    var savedFocusedIndex by rememberSaveable { mutableStateOf(-1) }

    // Голосовой поиск: когда активен, убираем фокус с поля ввода и не открываем клавиатуру/автокомплит.
    var voiceSearchActive by rememberSaveable { mutableStateOf(false) }

    // Copies the live grid scroll into saved fields. A null or negative focusedIndex leaves
    // savedFocusedIndex as it was, so calls with no argument keep the last recorded card.
    fun saveCurrentSearchPosition(focusedIndex: Int? = null) {
        val index = gridState.firstVisibleItemIndex
        val offset = gridState.firstVisibleItemScrollOffset
        savedGridIndex = index
        savedGridOffset = offset
        if (focusedIndex != null && focusedIndex >= 0) {
            savedFocusedIndex = focusedIndex
        }
    }

    // Acts only on TV, and only when forced or the user asked for the keyboard. It checks
    // isLeavingScreen again after the 80 ms delay, and any error from the input method service is
    // swallowed.
    fun showKeyboardOnly(force: Boolean = false) {
        if (isTv && !isLeavingScreen && (force || userWantsKeyboard)) {
            view.postDelayed({
                if (!isLeavingScreen) {
                    try {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                    } catch (e: Exception) {
                    }
                }
            }, 80L)
        }
    }

    // On TV, resetUserIntent clears userWantsKeyboard, so later unforced showKeyboardOnly calls do
    // nothing until openKeyboardByUser sets it again. The hide itself runs on every device.
    fun hideKeyboard(resetUserIntent: Boolean = false) {
        if (isTv && resetUserIntent) {
            userWantsKeyboard = false
        }
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    // TV only: after 180 ms it focuses the field and then hides the keyboard with the intent
    // reset, leaving focus in the field without an IME.
    fun requestSearchFocusOnly() {
        if (isTv && !isLeavingScreen) {
            view.postDelayed({
                if (!isLeavingScreen) {
                    searchFieldFocusRequester.safeSearchFocus("search_field_only")
                    hideKeyboard(true)
                }
            }, 180L)
        }
    }

    // Sets the intent flag first, then focuses after 80 ms. showKeyboardOnly adds its own 80 ms,
    // so the keyboard is requested about 160 ms after the call.
    fun openKeyboardByUser() {
        if (isTv && !isLeavingScreen) {
            userWantsKeyboard = true
            view.postDelayed({
                if (!isLeavingScreen) {
                    searchFieldFocusRequester.safeSearchFocus("search_field_keyboard")
                    showKeyboardOnly(force = true)
                }
            }, 80L)
        }
    }

    // Not limited to TV. If no result requester is registered, focus falls back to the search
    // field.
    fun focusFirstResult() {
        if (movies.isNotEmpty() && !isLeavingScreen) {
            hideKeyboard(true)
            view.postDelayed({
                if (!isLeavingScreen) {
                    (resultFocusRequesters.firstOrNull() ?: searchFieldFocusRequester)
                        .safeSearchFocus("first_result")
                }
            }, 120L)
        }
    }

    // Scrolls to item 0 before focusing, so the header is visible when focus moves. The 140 ms
    // wait follows the scroll.
    fun focusSearchHeaderFromResults() {
        if (isTv && !isLeavingScreen) {
            hideKeyboard(true)
            scope.launch {
                // Плавная прокрутка в начало; при ошибке — мгновенная.
                runCatching { gridState.animateScrollToItem(0) }
                    .onFailure { runCatching { gridState.scrollToItem(0) } }
                delay(140L)
                if (!isLeavingScreen) {
                    searchFieldFocusRequester.safeSearchFocus("results_up_to_search_field")
                }
            }
        }
    }

    // The early return makes repeated back presses do nothing. The steps run in order: save the
    // position, mark leaving, cancel the search, hide the keyboard, then navigate after 80 ms. If
    // popBackStack returns false or throws, navigateUp is tried.
    fun goBackSafe() {
        if (isLeavingScreen) return
        saveCurrentSearchPosition()
        isLeavingScreen = true
        searchJob?.cancel()
        hideKeyboard()
        view.postDelayed({
            runCatching {
                if (!navController.popBackStack()) {
                    navController.navigateUp()
                }
            }.onFailure {
                runCatching { navController.navigateUp() }
            }
        }, 80L)
    }

    // A token that is blank after trimming is ignored. The query is written to history only when
    // it is not blank, and the history list is reloaded at once. For example, token "a b" gives
    // route "movie/a%20b".
    fun openMovieSafe(movie: Movie) {
        if (isLeavingScreen) return
        val token = movie.token.trim()
        if (token.isBlank()) return
        val trimmedQuery = query.trim()
        if (trimmedQuery.isNotBlank()) {
            SearchHistoryManager.addSearch(context, trimmedQuery, token)
            historyItems = SearchHistoryManager.getLocalHistory(context)
        }
        saveCurrentSearchPosition()
        pendingReturnFocus = true
        searchFieldFocused = false
        isOpeningMovie = true
        isLeavingScreen = true
        searchJob?.cancel()
        hideKeyboard()
        view.postDelayed({
            runCatching {
                navController.navigate("movie/" + Uri.encode(token))
            }.onFailure {
                // Undoing the leaving flags keeps the screen usable when navigation fails.
                // pendingReturnFocus stays set.
                isLeavingScreen = false
                isOpeningMovie = false
            }
        }, 80L)
    }

    val voiceSearchLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val spokenText = if (result.resultCode == Activity.RESULT_OK) {
            // Uses the first of up to three recognition results, trimmed. A cancelled result or
            // missing data gives "".
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
        } else {
            ""
        }

        // Both flags are cleared whatever the outcome, so the keyboard stays closed after voice
        // input.
        voiceSearchActive = false
        userWantsKeyboard = false

        // Recognized text replaces the query. An empty result only refocuses the field, without a
        // keyboard.
        if (spokenText.isNotBlank()) {
            query = spokenText
            searchFieldFocused = false
        } else {
            requestSearchFocusOnly()
        }
    }

    // Recognition asks for free-form Russian speech and at most three results. If launch throws,
    // for example when no recognizer activity exists, the flag is reset and the field is
    // refocused.
    fun startVoiceSearch() {
        if (isLeavingScreen) return
        voiceSearchActive = true
        hideKeyboard()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Скажите название фильма или сериала")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        try {
            voiceSearchLauncher.launch(intent)
        } catch (e: Exception) {
            voiceSearchActive = false
            requestSearchFocusOnly()
        }
    }

    // The handler is enabled unless the device is not a TV, there is no bottom menu, and the
    // screen is already leaving. onBack still checks the flag again.
    BackHandler(
        enabled = showBottomMenu || isTv || !isLeavingScreen,
        onBack = {
            if (!isLeavingScreen) goBackSafe()
        }
    )

    // Загрузка истории один раз.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition.
        historyItems = SearchHistoryManager.getLocalHistory(context)
    }

    // Keyed on lifecycleOwner, so the observer is removed and added again if the owner changes.
    // ON_RESUME also fires on first display, and with no pending return the search field is
    // focused then.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> hideKeyboard()
                Lifecycle.Event.ON_RESUME -> {
                    isLeavingScreen = false
                    isOpeningMovie = false
                    // History is reloaded only while the query is blank.
                    if (query.isBlank()) {
                        historyItems = SearchHistoryManager.getLocalHistory(context)
                    }
                    if (pendingReturnFocus) {
                        pendingReturnFocus = false
                        scope.launch {
                            delay(80L)
                            // The scroll waits 80 ms and swallows failures.
                            runCatching { gridState.scrollToItem(savedGridIndex, savedGridOffset) }
                        }
                    } else {
                        requestSearchFocusOnly()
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
}
