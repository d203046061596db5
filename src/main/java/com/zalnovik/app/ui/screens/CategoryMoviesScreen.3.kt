/*
 * Screen-level helpers for the category movie grid. Paired functions read and write Boolean
 * MutableState flags. The back handler uses those flags so that exiting runs only once. The
 * top-bar composable wires that handler and a panel-opening callback into PremiumCategoryTopBar.
 * The exiting flag is shared: once it is set, later back presses return early and the panel can no
 * longer open.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel

// ====================== СОСТОЯНИЯ ======================
private fun CategoryMoviesScreenLambda12(state: MutableState<Boolean>): Boolean = state.value

private fun CategoryMoviesScreenLambda13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CategoryMoviesScreenLambda21(state: MutableState<Boolean>): Boolean = state.value

private fun CategoryMoviesScreenLambda22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CategoryMoviesScreenLambda24(state: MutableState<Boolean>): Boolean = state.value

private fun CategoryMoviesScreenLambda25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CategoryMoviesScreenLambda27(state: MutableState<Boolean>): Boolean = state.value

private fun CategoryMoviesScreenLambda28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// ====================== НАВИГАЦИЯ ======================
// Сохраняет позицию прокрутки и уходит назад только один раз; при ошибке пробует navigateUp
private fun CategoryMoviesScreenGoBackSafe(
    gridState: LazyGridState,
    viewModel: CategoryMoviesViewModel,
    isExiting: MutableState<Boolean>,
    isPanelOpen: MutableState<Boolean>,
    controller: NavController
) {
    // A repeated back tap during exit returns here, so the back stack is never popped twice.
    if (CategoryMoviesScreenLambda24(isExiting)) return
    CategoryMoviesScreenLambda25(isExiting, true)
    CategoryMoviesScreenLambda13(isPanelOpen, false)
    
    val currentIndex = gridState.firstVisibleItemIndex
    // Index 0 is not saved, so only a grid scrolled past its first item records a position.
    if (currentIndex > 0) {
        viewModel.saveScrollPosition(currentIndex)
        Log.d("CategoryMovies", "💾 Сохранена позиция перед выходом: $currentIndex")
    }
    
    // popBackStack returns false when there is nothing to pop, and then navigateUp is tried
    // instead. If either call throws, runCatching catches it, and a second navigateUp is attempted
    // with its own failure swallowed.
    val result = kotlin.runCatching {
        if (!controller.popBackStack()) {
            controller.navigateUp()
        }
    }
    if (result.isFailure) {
        kotlin.runCatching { controller.navigateUp() }
    }
}

// ====================== ТОП БАР ======================
@Composable
private fun CategoryMoviesScreenLambda56(
    isScrolled: Boolean,
    gridState: LazyGridState,
    viewModel: CategoryMoviesViewModel,
    controller: NavController,
    titleState: State<String>,
    isExiting: MutableState<Boolean>,
    isPanelOpen: MutableState<Boolean>
) {
    val title = CategoryMoviesScreenLambda8(titleState)

    // The lambda is rebuilt only when a key changes. isExiting and isPanelOpen are not keys, so it
    // keeps the state objects it first captured.
    val onBack = remember(gridState, viewModel, controller) { { CategoryMoviesScreenGoBackSafe(gridState, viewModel, isExiting, isPanelOpen, controller) } }
    // remember has no keys, so the first captured state objects stay in use. A tap is ignored once
    // exiting has started.
    val onOpenPanel = remember { { if (!CategoryMoviesScreenLambda24(isExiting)) CategoryMoviesScreenLambda13(isPanelOpen, true) } }

    PremiumCategoryTopBar(title, isScrolled, onBack, onOpenPanel)
}
