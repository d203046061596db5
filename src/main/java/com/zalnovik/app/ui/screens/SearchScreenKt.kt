/*
 * Builds the search screen from three parts: a lifecycle handler for resume and pause, the top
 * bar's back and search actions, and a full-screen lazy grid. They share the same MutableState
 * holders, passed in as parameters, so a flag set in one part is seen by the others. Examples are
 * the navigating flag, the results-shown flag, the keyboard request, the query and the grid state.
 * The navigating flag works as a lock: the search action sets it before navigating and clears it
 * only if navigation throws, and resume clears it again.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.text.isBlank


/**
 * Bottom content padding of the grid on TV, in dp. Non-TV layouts use 24 dp.
 */
private const val SearchContentBottomPaddingTvDp = 36

/**
 * Handles only ON_RESUME and ON_PAUSE. Every other event falls through to the empty else branch.
 */
private fun onLifecycleEvent(
    event: Lifecycle.Event,
    view: View,
    isResultsShownState: MutableState<Boolean>,
    focusHeldState: MutableState<Boolean>,
    navigatingState: MutableState<Boolean>,
    favoriteIdsState: MutableState<Set<String>>,
    pendingState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    isTv: Boolean,
    requester: FocusRequester,
    queryState: MutableState<String>,
    keyboardRequestedState: MutableState<Boolean>,
    listState: LazyGridState,
    selectedCategoryIndexState: MutableState<Int>,
    selectedChannelState: MutableState<Channel?>,
    searchedChannelState: MutableState<Channel?>,
    lifecycleOwner: LifecycleOwner
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            // Read before the flags are reset on the next lines. Without this, clearing focusHeld
            // first would lose the fact that focus was held before the pause.
            val shouldPreventFocus = isFocusHeld(focusHeldState) || isResultsShown(isResultsShownState)
            // Favourites are reloaded in the background on every resume. The state changes only
            // when loadFavoriteIds returns, so the first frame after resume still shows the old
            // set.
            scope.launch { favoriteIdsState.value = loadFavoriteIds(context) }
            setNavigating(navigatingState, false)
            setFocusHeld(focusHeldState, false)
            // If focus was held or results were showing, the results stay visible, the keyboard
            // stays hidden and any pending search flag is cleared.
            if (shouldPreventFocus) {
                hideKeyboard(isTv, context, view, keyboardRequestedState, true)
                setResultsShown(isResultsShownState, true)
                setSearchPending(pendingState, false)
            }
            if (
                isTv &&
                searchQuery(queryState).isBlank() &&
                !isResultsShown(isResultsShownState) &&
                !isKeyboardRequested(keyboardRequestedState)
            ) {
                // Give the resumed layout time to settle before moving focus to the search field.
                view.postDelayed({
                    // The keyboard is hidden again when the delayed task runs. Focus then goes to
                    // the search field without opening the keyboard.
                    hideKeyboard(isTv, context, view, keyboardRequestedState, true)
                    safeSearchFocus(requester, "resume_empty_search_no_keyboard")
                }, 250)
            }
        }
        Lifecycle.Event.ON_PAUSE -> {
            // Grid position and the selected category and channels are saved on every pause,
            // whatever the flags are.
            saveCurrentSearchPosition(listState, selectedCategoryIndexState, selectedChannelState, searchedChannelState)
            // The keyboard is hidden only when leaving through navigation, while focus is held, or
            // while results are shown.
            if (isNavigating(navigatingState) || isFocusHeld(focusHeldState) || isResultsShown(isResultsShownState)) {
                hideKeyboard(isTv, context, view, keyboardRequestedState, true)
            }
        }
        else -> {}
    }
}

@Composable
private fun topBarActions(
    navigatingState: MutableState<Boolean>,
    view: View,
    context: Context,
    isTv: Boolean,
    keyboardRequestedState: MutableState<Boolean>,
    listState: LazyGridState,
    selectedCategoryIndexState: MutableState<Int>,
    selectedChannelState: MutableState<Channel?>,
    searchedChannelState: MutableState<Channel?>,
    searchJobState: MutableState<Job?>,
    navController: NavController,
) {
    // The back callback only forwards to goBackSafe with all the shared state. The lambda is
    // rebuilt when one of the listed keys changes.
    val onBack = remember(
        listState,
        selectedCategoryIndexState,
        selectedChannelState,
        searchedChannelState,
        isTv,
        keyboardRequestedState,
        context,
        view,
        navController,
    ) {
        {
            goBackSafe(
                view,
                navigatingState,
                listState,
                selectedCategoryIndexState,
                selectedChannelState,
                searchedChannelState,
                searchJobState,
                isTv,
                context,
                keyboardRequestedState,
                navController,
            )
        }
    }

    val onSearch = remember(
        isTv,
        keyboardRequestedState,
        context,
        view,
        navController,
    ) {
        {
            // The navigating flag guards against repeated presses. A second press while navigation
            // is under way does nothing.
            if (!isNavigating(navigatingState)) {
                setNavigating(navigatingState, true)
                // The running search job is cancelled before leaving, so it cannot update state
                // after the screen is gone.
                searchJob(searchJobState)?.cancel()
                hideKeyboard(isTv, context, view, keyboardRequestedState)
                // runCatching catches anything navigate throws. On failure the navigating flag is
                // reset, so the user can press again.
                val success = runCatching {
                    // Pops the back stack down to the existing "home" entry but keeps it
                    // (inclusive = false). launchSingleTop stops a second copy of home from being
                    // pushed on top.
                    navController.navigate("home") {
                        popUpTo("home") {
                            inclusive = false
                        }
                        launchSingleTop = true
                    }
                }.isSuccess
                if (!success) {
                    setNavigating(navigatingState, false)
                }
            }
        }
    }

    // The top bar gets the TV flag and both callbacks. Its layout is defined in
    // PremiumSearchTopBar.
    PremiumSearchTopBar(isTv, onBack, onSearch)
}

@Composable
private fun searchScreenContent(
    padding: PaddingValues,
    columns: Int,
    spacing: Dp,
    isTv: Boolean,
    contentHorizontalPadding: Dp,
    listState: LazyGridState,
    isResultsShownState: MutableState<Boolean>,
    focusHeldState: MutableState<Boolean>,
    view: View,
    context: Context,
    voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    categories: List<String>,
    resultGroups: List<Pair<String, List<Channel>>>,
    loadingState: State<Boolean>,
    errorState: State<String?>,
    selectedCategoryIndexState: MutableState<Int>,
    selectedChannelState: MutableState<Channel?>,
    searchedChannelState: MutableState<Channel?>,
    queryState: MutableState<String>,
    navigatingState: MutableState<Boolean>,
    navController: NavController,
    scope: CoroutineScope,
    searchFocusRequester: FocusRequester,
    filtersFocusRequester: FocusRequester,
    mainContentFocusRequester: FocusRequester,
    keyboardRequestedState: MutableState<Boolean>,
    searchPendingState: MutableState<Boolean>,
    searchJobState: MutableState<Job?>,
    lastFocusedIndexState: MutableState<Int>,
    focusRestoreState: MutableState<Boolean>,
) {
    // Box stacks its children in order. The brand background and the decorative background are
    // drawn first, and the grid draws over them. Scaffold padding is applied inside the black
    // fill.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SearchBrandBlack)
            .padding(padding),
    ) {
        PremiumSearchBackground()
        // The grid content lambda is remembered so it is not rebuilt on every recomposition. It is
        // recreated only when one of the listed keys changes.
        val gridItems: LazyGridScope.() -> Unit = remember(
            isTv,
            isResultsShownState,
            focusHeldState,
            view,
            context,
            voiceLauncher,
            categories,
            resultGroups,
            loadingState,
            errorState,
            listState,
            selectedCategoryIndexState,
            selectedChannelState,
            searchedChannelState,
            queryState,
            navigatingState,
            navController,
            columns,
            scope,
        ) {
            {
                // The LazyGridScope receiver is passed explicitly as the last argument, so
                // gridContent can emit items into this grid.
                gridContent(
                    categories,
                    isTv,
                    focusHeldState,
                    isResultsShownState,
                    view,
                    context,
                    voiceLauncher,
                    searchFocusRequester,
                    filtersFocusRequester,
                    mainContentFocusRequester,
                    resultGroups,
                    keyboardRequestedState,
                    searchPendingState,
                    searchJobState,
                    loadingState,
                    errorState,
                    listState,
                    selectedCategoryIndexState,
                    selectedChannelState,
                    searchedChannelState,
                    queryState,
                    navigatingState,
                    navController,
                    columns,
                    scope,
                    lastFocusedIndexState,
                    focusRestoreState,
                    this,
                )
            }
        }
        // The column count is fixed by the caller. Row and column gaps both use spacing. Vertical
        // padding is 18 dp top and 36 dp bottom on TV, and 12 dp and 24 dp elsewhere.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = contentHorizontalPadding,
                top = if (isTv) 18.dp else 12.dp,
                end = contentHorizontalPadding,
                bottom = if (isTv) SearchContentBottomPaddingTvDp.dp else 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            content = gridItems,
        )
    }
}
