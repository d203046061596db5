/*
 * Wraps a rated item's removal as a no-argument callback; each call launches a separate removal
 * coroutine in the given scope and returns at once.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LaunchRemoveRatingAction(
    private val scope: CoroutineScope,
    private val item: RatedMovieUi,
    private val movies: MutableState<List<RatedMovieUi>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            RemoveRatingCoroutine(item, movies).run()
        }
    }
}
