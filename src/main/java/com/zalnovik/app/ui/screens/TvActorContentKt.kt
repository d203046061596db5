/*
 * Adds keyed rows to a lazy list for an actor page in a fixed order: the hero, then the non-empty
 * biography groups, the filmography block, and finally the loading, error, "more" and empty-state
 * rows, which are chosen from the loading and error flags. The focus requesters, the expansion
 * flag and the filmography-reached flag are handed unchanged to the hero and filmography helpers,
 * so the caller owns that state.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorBiography

// Fills the lazy list with the actor hero, biography sections, filmography and status rows.
private fun LazyListScope.buildActorContent(
    actor: Actor,
    majorIds: List<String>,
    loading: Boolean,
    error: String?,
    showMore: Boolean,
    biography: ActorBiography,
    signal: List<String>,
    portrait: String,
    favoriteFocus: FocusRequester,
    introFocus: FocusRequester,
    filmographyReached: MutableState<Boolean>,
    listState: LazyListState,
    baseFocus: String,
    expanded: MutableState<Boolean>,
    onMovieClick: (String) -> Unit,
    retry: () -> Unit,
    more: () -> Unit,
) {
    item(key = "hero") {
        heroContent(actor, signal, portrait, favoriteFocus, introFocus, filmographyReached)
    }
    // Each group emits two items keyed by its title, so the titles must stay distinct or the lazy
    // list keys would collide; an empty group adds nothing.
    listOf(
        "Главные награды" to biography.awards,
        "Главные проекты" to biography.projects,
        "Интересные факты" to biography.facts,
    ).forEach { (title, items) ->
        if (items.isNotEmpty()) {
            item(key = "$title-heading") { TvActorHeading(title) }
            item(key = title) {
                // The row sizes its height to the largest minimum intrinsic height among its cards
                // and scrolls sideways when they overflow the width.
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .height(IntrinsicSize.Min)
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) { items.forEach { TvActorInfoCard(it, title) } }
            }
        }
    }
    if (majorIds.isNotEmpty()) {
        item(key = "filmography-title") {
            Text(
                "Фильмография",
                style = ZalnoVikTypography.headlineMedium,
                color = ZalnoVikColors.Text,
            )
        }
        item(key = "filmography") { filmographyContent(listState, majorIds, baseFocus, expanded, onMovieClick) }
    }
    // The loading and error rows are independent, so both appear when loading is true and error is
    // non-null.
    if (loading) item(key = "loading") { ZalnoVikSkeletonList(Modifier.fillMaxWidth().height(180.dp)) }
    error?.let { item(key = "error") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(it, color = Color.White)
            TvActorAction("Повторить", function = retry)
        }
    } }
    // The row appears only when idle and error-free, for example loading false, error null and
    // showMore true.
    if (!loading && error == null && showMore) item(key = "more") { TvActorAction("Ещё фильмы", function = more) }
    // It requires majorIds to be empty, so this message and the filmography block never appear
    // together.
    if (!loading && error == null && majorIds.isEmpty()) {
        item(key = "empty") {
            Text(
                "Фильмы актёра пока недоступны",
                style = ZalnoVikTypography.headlineMedium,
                color = ZalnoVikColors.Text,
            )
        }
    }
}
