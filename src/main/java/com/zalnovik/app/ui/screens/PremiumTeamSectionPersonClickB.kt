/*
 * Same behaviour as PremiumTeamSectionPersonClickA: stores the person's id in the shared
 * selection, then navigates to the actor route built from that id.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes

internal class PremiumTeamSectionPersonClickB(
    private val person: Actor,
    private val navController: NavController,
    private val selectedActor: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedActor.value = person.id
        navController.navigate(ActorRoutes.actor(person.id))
    }
}
