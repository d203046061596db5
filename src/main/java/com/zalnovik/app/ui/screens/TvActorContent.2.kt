package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.actorBiographyParagraphs
import com.zalnovik.app.data.model.parseActorBiography

@Composable
fun TvActorContent(
    id: String,
    actor: Actor?,
    films: List<ActorFilm>,
    isLoadingMore: Boolean,
    errorMessage: String?,
    isError: Boolean,
    backFocus: FocusRequester,
    onBack: () -> Unit,
    onFilm: (ActorFilm) -> Unit,
    onRetry: () -> Unit,
    onNextPage: () -> Unit,
    onHeaderAction: () -> Unit = {}
) {
    val biography = remember(actor?.biography) { parseActorBiography(actor?.biography) }
    // Keyed on the parsed text rather than on actor, so the paragraphs are only split again when
    // the biography text itself changes.
    val paragraphs = remember(biography.biography) { actorBiographyParagraphs(biography.biography) }
    // Keyed by id, so opening another actor starts with the biography collapsed and fresh scroll
    // and focus state. Returning to the same id restores them from saved state.
    val showBio = rememberSaveable(id) { mutableStateOf(false) }
    val outerState = rememberSaveable(id, saver = LazyListState.Saver) { LazyListState() }
    val filmsState = rememberSaveable(id, saver = LazyListState.Saver) { LazyListState() }
    val focusedLink = rememberSaveable(id) { mutableStateOf<String?>(null) }
    val headerFocus = remember(id) { FocusRequester() }
    // Link that was focused when this actor was opened
    val initialLink = remember(id) { focusedLink.value }
    // teamRole comes before roles, and distinct() keeps the first copy, so the order is preserved
    // when a role is repeated. Null and blank entries are dropped. With no actor, the list is
    // empty.
    val roleDetails = (listOfNotNull(actor?.teamRole) + actor?.roles.orEmpty().filterNotNull())
        .filter { it.isNotBlank() }
        .distinct()
    // A role containing either the Russian stem or "director" in any case switches the title to
    // the director profile. An empty roleDetails gives the actor title.
    val directorContent =
        roleDetails.any { it.contains("режисс", ignoreCase = true) || it.contains("director", ignoreCase = true) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TvActorBackground()
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TvActorHeader(
                title = if (directorContent) "Профиль режиссёра" else "Профиль актёра",
                requester = backFocus,
                onBack = onBack,
                onHeaderAction = onHeaderAction
            )
            LazyColumn(
                modifier = Modifier
                    .testTag("tv-actor-list")
                    .weight(1f)
                    .fillMaxWidth(),
                state = outerState,
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                tvActorListItems(
                    this,
                    biography,
                    films,
                    isLoadingMore,
                    errorMessage,
                    isError,
                    actor,
                    roleDetails,
                    paragraphs,
                    headerFocus,
                    backFocus,
                    showBio,
                    filmsState,
                    initialLink,
                    focusedLink,
                    onFilm,
                    onRetry,
                    onNextPage
                )
            }
        }
    }
}
