/*
 * Binds one movie and the search screen's shared state into a no-argument function object whose
 * invoke hands everything to openMovieSafe. The query, recent searches, saved grid index, offset
 * and focused result, restore and opening flags, search job and keyboard flag are MutableState
 * references. openMovieSafe can therefore read and change the screen's live state rather than
 * copies. The movie is fixed per instance, so each result needs its own action.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.view.View

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.utils.SearchHistoryItem

import kotlinx.coroutines.Job

private class OpenMovieAction(
    private val movie: Movie,
    private val context: Context,
    private val view: View,
    private val isLeavingScreen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val recentSearches: MutableState<List<SearchHistoryItem>>,
    private val gridState: LazyGridState,
    private val savedGridIndex: MutableState<Int>,
    private val savedGridOffset: MutableState<Int>,
    private val savedFocusedResultIndex: MutableState<Int>,
    private val restorePendingAfterMovie: MutableState<Boolean>,
    private val isRestored: MutableState<Boolean>,
    private val isOpeningMovie: MutableState<Boolean>,
    private val searchJob: MutableState<Job?>,
    private val isTv: Boolean,
    private val tvKeyboardEnabled: MutableState<Boolean>,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        // Arguments follow openMovieSafe's parameter order, with movie passed last even though it
        // is the first field.
        openMovieSafe(
            context, view, isLeavingScreen, searchQuery,
            recentSearches, gridState, savedGridIndex, savedGridOffset,
            savedFocusedResultIndex, restorePendingAfterMovie, isRestored,
            isOpeningMovie, searchJob, isTv, tvKeyboardEnabled, navController, movie
        )
    }
}
