package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.zalnovik.app.data.model.ActorFilm

internal class TvActorFilmItem(
    private val items: List<ActorFilm>,
    private val restoreFilm: String?,
    private val returnFilmState: MutableState<String?>,
    private val onFilm: (ActorFilm) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val film = items[index]
        val requester = remember { FocusRequester() }
        // Focus is restored only on the card whose token was saved on click, and only while that
        // saved token is still set.
        if (restoreFilm == film.token && returnFilmState.value != null) {
            LaunchedEffect(Unit) {
                // Wait one frame so the card is laid out before taking focus back
                withFrameNanos { }
                requester.requestFocus()
                // Clearing the saved token stops the focus from being taken back again on later
                // recompositions.
                returnFilmState.value = null
            }
        }
        TvActorFilmCard(
            film = film,
            modifier = Modifier.focusRequester(requester),
            onClick = remember(onFilm, returnFilmState, film) {
                {
                    returnFilmState.value = film.token
                    onFilm(film)
                }
            },
        )
    }
}
