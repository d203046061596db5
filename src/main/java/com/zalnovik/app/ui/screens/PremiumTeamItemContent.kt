/*
 * Renders one actor card per index of a lazy list and ties the card's selection to shared
 * MutableState that holds the selected actor id. Actors whose id fails ActorRoutes.isValidId get
 * no select callback and never show as selected. Every card gets the same focus requester for
 * moving focus down.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes

class PremiumTeamItemContent(
    private val items: List<Actor>,
    private val selectedActor: MutableState<String?>,
    private val navController: NavController,
    private val isTv: Boolean,
    private val downFocusRequester: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val role = items[index]
        val personName = role.name
        val rawPhoto = role.photo
        // An invalid id never counts as selected, even when it equals the stored selection.
        val isFocused = ActorRoutes.isValidId(role.id) && selectedActor.value == role.id
        // For an invalid id this stays null, so the card has no select action; otherwise the
        // remembered callback is kept until the state, actor or controller changes.
        val onClick = role.takeIf { ActorRoutes.isValidId(it.id) }?.let {
            remember<() -> Unit>(selectedActor, role, navController) {
                authorSelectActorAction(role, navController, selectedActor)
            }
        }
        // Roles are joined with ", ", so ["Director", "Writer"] becomes "Director, Writer", and an
        // empty list gives "" and falls back to "Актёр".
        val roleTitle = role.roles.joinToString()
            .takeIf { it.isNotBlank() }
            ?: "Актёр"
        PremiumPersonCard(
            cleanName = personName,
            isTv = isTv,
            roleTitle = roleTitle,
            rawPhoto = rawPhoto,
            isSelected = isFocused,
            onSelect = onClick,
            focusRequester = downFocusRequester,
            onClearSelection = remember(selectedActor) {
                // Keyed only on the state, because clearing does not depend on which actor this
                // card shows.
                authorClearSelectedActorAction(selectedActor)
            }
        )
    }
}
