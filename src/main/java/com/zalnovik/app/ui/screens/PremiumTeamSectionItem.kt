/*
 * Renders one crew card in a lazy team row, deriving role, selection and click handlers from the
 * actor at the given index and the shared selected-actor state. Actors whose id fails
 * ActorRoutes.isValidId get no click handler and are never shown as selected.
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

class PremiumTeamSectionItem(
    private val items: List<Actor>,
    private val selectedActor: MutableState<String>,
    private val navController: NavController,
    private val isTv: Boolean,
    private val downFocusRequester: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val actor = items[index]
        val name = actor.name
        val photo = actor.photo
        // Missing or blank role falls back to "director"
        val role = actor.teamRole?.takeIf { it.isNotBlank() } ?: "Режиссёр"
        // An invalid id is never marked selected, whatever the stored selection holds.
        val isSelected = ActorRoutes.isValidId(actor.id) && selectedActor.value == actor.id
        val onClick = if (ActorRoutes.isValidId(actor.id)) {
            // Remember keys cover every captured value, so the handler is rebuilt only when the
            // selection state, actor or controller changes.
            remember(selectedActor, actor, navController) {
                PremiumTeamSectionPersonClickA(actor, navController, selectedActor)
            }
        } else {
            null
        }
        // Passed as onSelectedClick; it empties the shared selection.
        val onClear = remember(selectedActor) { PremiumTeamSectionClearA(selectedActor) }
        PremiumPersonCard(
            name = name,
            isTvLayout = isTv,
            role = role,
            photoUrl = photo,
            selected = isSelected,
            onClick = onClick,
            downFocusRequester = downFocusRequester,
            onSelectedClick = onClear,
            enabled = true
        )
    }
}
