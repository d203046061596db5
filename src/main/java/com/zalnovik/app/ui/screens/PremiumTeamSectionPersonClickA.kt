/*
 * Click handler for a team member: records the person's id as the selected actor, then navigates
 * to that actor's route.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes

internal class PremiumTeamSectionPersonClickA(
    private val person: Actor,
    private val navController: NavController,
    private val selectedActor: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The selection is written before navigation starts.
        selectedActor.value = person.id
        navController.navigate(ActorRoutes.actor(person.id))
    }
}
