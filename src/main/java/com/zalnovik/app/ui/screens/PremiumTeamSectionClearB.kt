/*
 * Empties the shared selected-actor state on invoke, matching PremiumTeamSectionClearA.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PremiumTeamSectionClearB(
    private val selectedActor: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedActor.value = ""
    }
}
