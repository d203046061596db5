package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Actor

// Default content type for an item: none.
object PremiumTeamSectionNoKeyAlt : (Actor) -> Any? {
    /**
     * Returns null for every actor, whatever its fields hold.
     */
    override fun invoke(item: Actor): Any? = null
}
